// Stand-in for the phone's DoJa runtime (not the real platform): a screen, its background and soft labels.
package com.nttdocomo.ui;

public abstract class Frame {
	public static final int SOFT_KEY_1 = 0, SOFT_KEY_2 = 1;

	int background = 0xFFFFFF;

	public void setBackground(int c) {
		background = c;
	}

	/** Soft labels are not drawn by this stand-in. */
	public void setSoftLabel(int key, String label) {
	}

	public void setSoftLabelVisible(boolean visible) {
	}

	public int getWidth() {
		return Display.WIDTH;
	}

	public int getHeight() {
		return Display.HEIGHT;
	}
}
