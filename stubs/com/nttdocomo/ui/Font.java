// Stand-in for the phone's DoJa runtime (not the real platform): any font type gives a 16-pixel monospaced font.
package com.nttdocomo.ui;

public class Font {
	final java.awt.Font font = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 16);

	public static Font getFont(int type) {
		return new Font();
	}

	public int getAscent() {
		// Always 13 here, unlike DoJa, where it is the chosen font's ascent.
		return 13;
	}
}
