// Stand-in for the phone's DoJa runtime (not the real platform): makes media from a location or bytes.
package com.nttdocomo.ui;

public class MediaManager {
	public static MediaImage getImage(String location) {
		return new MediaImage(location);
	}

	public static MediaSound getSound(byte[] data) {
		return new MediaSound(data);
	}
}
