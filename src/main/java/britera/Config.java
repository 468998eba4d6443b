package britera;

/** Settings (skeleton: filled by issue 3). */
public class Config {
	public static int keyUp, keyDown, keyOK, keyCancel, keyMenu, keyPadSetting, keyStateSave, keyStateLoad;
	public static int pad1Up, pad1Down, pad1Left, pad1Right, pad1A, pad1B, pad1Start, pad1Select;
	public static boolean pad1AHold, pad1BHold, pad1ARapid, pad1BRapid;
	public static int frameSkip;
	public static boolean sleepEnable, vSyncWaitEnable, dispFPSEnable;

	public static void setupDefault() {
	}

	public static void setupKeysHorizontial() {
	}

	public static void save() {
	}

	public static void load() {
	}
}
