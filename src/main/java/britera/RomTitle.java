package britera;

/** One entry of the title list (skeleton: filled by issue 3). */
public class RomTitle {
	public String getHash() {
		return "";
	}

	public String getRomTitle() {
		return "";
	}
}
