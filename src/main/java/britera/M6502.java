package britera;

/** HuC6280 CPU (skeleton: filled by issue 4). */
public class M6502 {
	public int Run6502(Pce pce) {
		return 0;
	}

	public void Reset6502(Pce pce) {
	}
}
