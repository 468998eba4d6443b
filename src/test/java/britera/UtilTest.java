/*
 * Checks Util.getMD5 against known digests, and against the platform's MessageDigest at each
 * padding boundary, by hashing files written into a temporary ext0 folder. It also checks the zero
 * padding of formatNumber.
 */
package britera;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String md5Of(byte[] data) throws Exception {
		System.setProperty("doja.ext0", tmp.getRoot().getPath());
		Files.write(new File(tmp.getRoot(), "001.PCE").toPath(), data);
		return Util.getMD5(new SDbinding(), "001.PCE");
	}

	@Test
	public void md5OfKnownVectors() throws Exception {
		assertEquals("348A9791DC41B89796EC3808B5B5262F", md5Of(new byte[256]));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", md5Of("abc".getBytes("US-ASCII")));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", md5Of(new byte[0]));
	}

	@Test
	public void md5MatchesJavaAroundEveryPaddingBoundary() throws Exception {
		// 55 bytes leave room for the 0x80 marker and the length in one block, while 56 and 63
		// spill into a second block. 64 fills a block exactly, and 119 and 120 repeat the 55 and
		// 56 cases one block later.
		int[] lengths = {55, 56, 63, 64, 65, 119, 120, 1000};
		for (int n : lengths) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) data[i] = (byte) (i * 37 + n);
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
			assertEquals("length " + n, hex.toString(), md5Of(data));
		}
	}

	@Test
	public void unreadableFileHashesAsNoBytes() {
		System.setProperty("doja.ext0", tmp.getRoot().getPath());
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", Util.getMD5(new SDbinding(), "404.PCE"));
	}

	@Test
	public void formatNumberPadsWithZeros() {
		assertEquals("001", Util.formatNumber(1, 3));
		assertEquals("042", Util.formatNumber(42, 3));
		assertEquals("100", Util.formatNumber(100, 3));
		// Longer numbers come back whole, never cut to the width.
		assertEquals("1234", Util.formatNumber(1234, 3));
	}
}
