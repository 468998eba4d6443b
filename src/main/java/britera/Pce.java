package britera;

/** PC Engine machine (skeleton: filled by issue 5). */
public class Pce {
	public int scanline;

	public Pce(M6502 cpu, Sound sound, Joystick joystick, Debug debug, Render render) {
	}

	public boolean InitPCE(String name, String backupName) {
		return false;
	}

	public void ResetPCE(M6502 cpu) {
		cpu.Reset6502(this);
	}

	public int Read(int bank, int offset) {
		return 0xFF;
	}

	public void Write(int bank, int offset, int value) {
	}

	public int IRQPending() {
		return 0;
	}

	public boolean Tick(int cycles) {
		return true;
	}

	public void SetDrawFrame(boolean draw) {
	}
}
