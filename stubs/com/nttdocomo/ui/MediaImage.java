// Stand-in for the phone's DoJa runtime (not the real platform): an image read from the classpath.
package com.nttdocomo.ui;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public class MediaImage {
	private final String location;
	private Image image;

	MediaImage(String location) {
		this.location = location;
	}

	public void use() throws java.io.IOException {
		image = new Image(ImageIO.read(Connector.openDataInputStream(location)));
	}

	public Image getImage() {
		return image;
	}
}
