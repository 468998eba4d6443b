/*
 * Checks how Joystick turns the canvas keypad bits into a pad byte under the current Config. A is
 * 0x01 and B is 0x02, then 0x04 and 0x08 follow, and up, right, down and left run from 0x10 to
 * 0x80.
 */
package britera;

import static org.junit.Assert.assertEquals;

import com.nttdocomo.ui.Display;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoystickTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MainCanvas canvas;
	private Joystick pad;

	@Before
	public void setUp() {
		System.setProperty("doja.scratchpad", tmp.getRoot().getPath());
		System.setProperty("doja.ext0", tmp.getRoot().getPath());
		canvas = new MainCanvas();
		Config.setupDefault();
		pad = new Joystick(canvas);
	}

	/**
	 * getState shows the keys only after Update has sampled them, so each call here counts as one
	 * frame.
	 */
	private int state(int keys) {
		canvas.setKeypadState(keys);
		pad.Update();
		return pad.getState();
	}

	@Test
	public void mapsConfiguredKeysToPadBits() {
		assertEquals(0, state(0));
		assertEquals(0x01, state(1 << Display.KEY_3));
		assertEquals(0x02, state(1 << Display.KEY_1));
		assertEquals(0x04, state(1 << Display.KEY_ASTERISK));
		assertEquals(0x08, state(1 << Display.KEY_POUND));
		assertEquals(0x10 | 0x20, state(1 << Display.KEY_UP | 1 << Display.KEY_RIGHT));
		assertEquals(0x40 | 0x80, state(1 << Display.KEY_DOWN | 1 << Display.KEY_LEFT));
		// Config is read on each Update, so remapping A takes effect without building a new
		// Joystick.
		Config.pad1A = 1 << Display.KEY_5;
		assertEquals(0, state(1 << Display.KEY_3));
		assertEquals(0x01, state(1 << Display.KEY_5));
	}

	@Test
	public void holdPressesWithoutKeyAndRapidPulsesOneFrameInFour() {
		Config.pad1BHold = true;
		assertEquals(0x02, state(0));
		Config.pad1BHold = false;
		Config.pad1ARapid = true;
		int pressed = 0;
		// Rapid fires one frame in four, so holding KEY_3 for eight frames yields 8 / 4 = 2 A
		// bits.
		for (int f = 0; f < 8; f++) {
			pressed += state(1 << Display.KEY_3) & 1;
		}
		assertEquals(2, pressed);
	}
}
