package britera;

import java.io.InputStream;

public class Util {
	/**
	 * Rotate amounts, four per round; round r, step j uses SHIFT[r * 4 + j].
	 */
	private static final int[] SHIFT = {
		7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
	};
	/**
	 * Built by the first md5Block call and reused after that.
	 */
	private static int[] table;

	/**
	 * Pads with leading zeros to the given number of digits; 1, 3 gives "001".
	 */
	public static String formatNumber(int value, int digits) {
		// Longer values are not cut: 1234, 3 stays "1234".
		String s = "" + value;
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * MD5 (RFC 1321) of the slot file as 32 upper-case hex digits. A file that cannot be read
	 * counts as no bytes.
	 */
	public static String getMD5(SDbinding sd, String fileName) {
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		byte[] block = new byte[64];
		long length = 0;
		int n = 0;
		InputStream is = sd.openInputStream(fileName);
		if (is != null) {
			try {
				int r;
				// Reads fill the block from n, so short reads add up to a full 64-byte block
				// before it is hashed.
				while ((r = is.read(block, n, 64 - n)) > 0) {
					n += r;
					length += r;
					if (n == 64) {
						md5Block(h, block);
						n = 0;
					}
				}
			} catch (Exception e) {
			}
			try { is.close(); } catch (Exception e) {}
		}
		// Padding: 0x80, zeros up to 56 bytes in the block, then the bit length little-endian.
		block[n++] = (byte)0x80;
		// After 0x80, more than 56 bytes leaves no room for the 8-byte length, so an extra block
		// is hashed. 55 bytes fit in one block; 56 need two.
		if (n > 56) {
			while (n < 64) block[n++] = 0;
			md5Block(h, block);
			n = 0;
		}
		while (n < 56) block[n++] = 0;
		// Bit count, not byte count: 3 bytes give 24.
		long bits = length << 3;
		for (int i = 0; i < 8; i++) {
			block[56 + i] = (byte)(bits >>> (i * 8));
		}
		md5Block(h, block);

		StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < 16; i++) {
			// MD5 output is little-endian: h[0]'s low byte comes first.
			int b = (h[i >> 2] >>> ((i & 3) * 8)) & 0xff;
			sb.append("0123456789ABCDEF".charAt(b >> 4));
			sb.append("0123456789ABCDEF".charAt(b & 15));
		}
		return sb.toString();
	}

	private static void md5Block(int[] h, byte[] block) {
		if (table == null) {
			// T[i] = floor(2^32 * abs(sin(i + 1))) as RFC 1321 defines it.
			table = new int[64];
			for (int i = 0; i < 64; i++) {
				// Values reach 2^32 and do not fit an int. Going through long keeps the low 32
				// bits; a direct int cast would clamp.
				table[i] = (int)(long)(Math.abs(Math.sin(i + 1)) * 4294967296.0);
			}
		}
		int[] x = new int[16];
		for (int i = 0; i < 16; i++) {
			// Words are read little-endian, as MD5 requires.
			x[i] = (block[i*4] & 0xff) | (block[i*4+1] & 0xff) << 8
				| (block[i*4+2] & 0xff) << 16 | (block[i*4+3] & 0xff) << 24;
		}
		int a = h[0], b = h[1], c = h[2], d = h[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			switch (i >> 4) {
				case 0:  f = (b & c) | (~b & d); g = i;				break;
				case 1:  f = (b & d) | (c & ~d); g = (5*i + 1) & 15;	break;
				case 2:  f = b ^ c ^ d;			g = (3*i + 5) & 15;	break;
				default: f = c ^ (b | ~d);		g = (7*i) & 15;		break;
			}
			int t = a + f + table[i] + x[g];
			int s = SHIFT[(i >> 4) * 4 + (i & 3)];
			a = d;
			d = c;
			c = b;
			b += (t << s) | (t >>> (32 - s));
		}
		h[0] += a;
		h[1] += b;
		h[2] += c;
		h[3] += d;
	}
}
