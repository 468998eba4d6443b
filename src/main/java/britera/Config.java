/*
 * Holds the emulator's key bindings and options as static fields read by the rest of the program,
 * and keeps them in the first scratchpad record. setupDefault fills every field, and
 * setupKeysHorizontial can then remap only the direction keys. save writes the marker "CF"
 * followed by 24 ints in a fixed order, and load reads them back in that same order. The two value
 * lists and COUNT therefore have to change together.
 */
package britera;

import com.nttdocomo.ui.Display;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;

/**
 * Settings. Every key is one key bit, 1 << Display.KEY_xxx, as getKeypadState reports it.
 */
public class Config {
	public static int keyUp, keyDown, keyOK, keyCancel, keyMenu, keyPadSetting, keyStateSave, keyStateLoad;
	public static int pad1Up, pad1Down, pad1Left, pad1Right, pad1A, pad1B, pad1Start, pad1Select;
	public static boolean pad1AHold, pad1BHold, pad1ARapid, pad1BRapid;
	public static int frameSkip;
	public static boolean sleepEnable, vSyncWaitEnable, dispFPSEnable;

	/**
	 * Number of ints in the saved record. It must equal the length of the array built in save and
	 * the number of reads in load.
	 */
	private static final int COUNT = 24;

	public static void setupDefault() {
		keyUp			= 1 << Display.KEY_UP;
		keyDown			= 1 << Display.KEY_DOWN;
		keyOK			= 1 << Display.KEY_SELECT;
		keyCancel		= 1 << Display.KEY_0;
		keyMenu			= 1 << Display.KEY_SOFT1;
		keyPadSetting	= 1 << Display.KEY_SOFT2;
		keyStateSave	= 1 << Display.KEY_7;
		keyStateLoad	= 1 << Display.KEY_9;
		pad1Up			= 1 << Display.KEY_UP;
		pad1Down		= 1 << Display.KEY_DOWN;
		pad1Left		= 1 << Display.KEY_LEFT;
		pad1Right		= 1 << Display.KEY_RIGHT;
		pad1A			= 1 << Display.KEY_3;
		pad1B			= 1 << Display.KEY_1;
		pad1Start		= 1 << Display.KEY_POUND;
		pad1Select		= 1 << Display.KEY_ASTERISK;
		pad1AHold = pad1BHold = pad1ARapid = pad1BRapid = false;
		frameSkip = 0;
		sleepEnable = true;
		vSyncWaitEnable = false;
		dispFPSEnable = false;
	}

	/**
	 * The phone lies with its top to the left, so each direction key turns a quarter.
	 */
	public static void setupKeysHorizontial() {
		// Up, for both the menu and the pad, comes from the right key, because that key points up
		// when the phone is held sideways. Only the four directions change; every other binding
		// keeps its value.
		keyUp		= pad1Up	= 1 << Display.KEY_RIGHT;
		pad1Right	= 1 << Display.KEY_DOWN;
		keyDown		= pad1Down	= 1 << Display.KEY_LEFT;
		pad1Left	= 1 << Display.KEY_UP;
	}

	public static void save() {
		// The order here is the record layout: eight menu keys, eight pad keys, four pad flags,
		// frame skip, then three display flags. Booleans are stored as 1 or 0.
		int[] v = {
			keyUp, keyDown, keyOK, keyCancel, keyMenu, keyPadSetting, keyStateSave, keyStateLoad,
			pad1Up, pad1Down, pad1Left, pad1Right, pad1A, pad1B, pad1Start, pad1Select,
			pad1AHold?1:0, pad1BHold?1:0, pad1ARapid?1:0, pad1BRapid?1:0,
			frameSkip, sleepEnable?1:0, vSyncWaitEnable?1:0, dispFPSEnable?1:0
		};
		DataOutputStream output = null;
		try {
			// pos=0 starts the record at the beginning of scratchpad 0, so each save overwrites
			// the previous one.
			output = Connector.openDataOutputStream("scratchpad:///0;pos=0");
			// writeChars stores each char as two bytes, which load checks with two readChar calls.
			output.writeChars("CF");
			for (int i = 0; i < COUNT; i++) {
				output.writeInt(v[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failed close is ignored; an earlier failure has already been printed.
			try { output.close(); } catch (Exception e) {}
		}
	}

	/**
	 * All values are read before any is set, so a missing or short record leaves the settings as
	 * they were.
	 */
	public static void load() {
		int[] v = new int[COUNT];
		DataInputStream input = null;
		try {
			input = Connector.openDataInputStream("scratchpad:///0;pos=0");
			// Data without the "CF" marker counts as no saved settings, so nothing changes.
			if (input.readChar() != 'C' || input.readChar() != 'F') {
				return;
			}
			for (int i = 0; i < COUNT; i++) {
				v[i] = input.readInt();
			}
		} catch (Exception e) {
			// Any read error, including running out of data before 24 ints, returns before v is
			// copied, so the fields stay untouched.
			return;
		} finally {
			try { input.close(); } catch (Exception e) {}
		}
		// Indices follow the order used in save. Stored booleans become true for any value other
		// than 0.
		keyUp = v[0]; keyDown = v[1]; keyOK = v[2]; keyCancel = v[3];
		keyMenu = v[4]; keyPadSetting = v[5]; keyStateSave = v[6]; keyStateLoad = v[7];
		pad1Up = v[8]; pad1Down = v[9]; pad1Left = v[10]; pad1Right = v[11];
		pad1A = v[12]; pad1B = v[13]; pad1Start = v[14]; pad1Select = v[15];
		pad1AHold = v[16] != 0; pad1BHold = v[17] != 0; pad1ARapid = v[18] != 0; pad1BRapid = v[19] != 0;
		frameSkip = v[20];
		sleepEnable = v[21] != 0; vSyncWaitEnable = v[22] != 0; dispFPSEnable = v[23] != 0;
	}
}
