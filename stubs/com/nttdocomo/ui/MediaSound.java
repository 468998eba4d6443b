// Stand-in for the phone's DoJa runtime (not the real platform): a sound is the bytes it was made of.
package com.nttdocomo.ui;

public class MediaSound implements MediaResource {
	final byte[] data;

	MediaSound(byte[] data) {
		this.data = data;
	}

	public void use() {
	}

	// A sound holds nothing but its bytes, which the garbage collector frees.
	public void dispose() {
	}
}
