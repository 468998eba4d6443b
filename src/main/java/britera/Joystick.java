package britera;

/** PC Engine joypad (skeleton: filled by issue 3). */
public class Joystick {
	public Joystick(MainCanvas canvas) {
	}

	public void Update() {
	}

	public int getState() {
		return 0;
	}
}
