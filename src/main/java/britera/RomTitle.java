package britera;

/** One entry of the title list: a ROM's MD5 and its title. */
public class RomTitle {
	/**
	 * Set only by the constructor; the class has no setters.
	 */
	private String hash;
	private String romTitle;

	public RomTitle(String hash, String romTitle) {
		this.hash = hash;
		this.romTitle = romTitle;
	}

	public String getHash() {
		return hash;
	}

	public String getRomTitle() {
		return romTitle;
	}
}
