// Stand-in for the phone's DoJa runtime (not the real platform): an image held as an AWT image.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
	final BufferedImage image;

	Image(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
