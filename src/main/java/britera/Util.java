package britera;

/** Helpers (skeleton: filled by issue 3). */
public class Util {
	public static String formatNumber(int value, int digits) {
		return "" + value;
	}

	public static String getMD5(SDbinding sd, String fileName) {
		return "";
	}
}
