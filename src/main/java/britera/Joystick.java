package britera;

/**
 * PC Engine joypad. getState bits, 1 = pressed: 0 I, 1 II, 2 Select, 3 Run, 4 Up, 5 Right,
 * 6 Down, 7 Left.
 */
public class Joystick {
	private MainCanvas canvas;
	private int state;

	public Joystick(MainCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Called once per emulated frame, so rapid fire counts frames.
	 */
	public void Update() {
		int key = canvas.PadRapidAndHold(canvas.getKeypadState());
		int s = 0;
		// A key bit mapped to several pad buttons sets all of them.
		if ((key & Config.pad1A) != 0)		s |= 0x01;
		if ((key & Config.pad1B) != 0)		s |= 0x02;
		if ((key & Config.pad1Select) != 0)	s |= 0x04;
		if ((key & Config.pad1Start) != 0)	s |= 0x08;
		if ((key & Config.pad1Up) != 0)		s |= 0x10;
		if ((key & Config.pad1Right) != 0)	s |= 0x20;
		if ((key & Config.pad1Down) != 0)	s |= 0x40;
		if ((key & Config.pad1Left) != 0)	s |= 0x80;
		// The value is built in a local and stored once, so getState never returns a half-built
		// value.
		state = s;
	}

	public int getState() {
		return state;
	}
}
