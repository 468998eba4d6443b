// Stand-in for the phone's DoJa runtime (not the real platform): a canvas drawn into an image.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

import com.nttdocomo.opt.ui.Graphics2;

public abstract class Canvas extends Frame {
	private BufferedImage image;
	private volatile int keypadState;
	javax.swing.JComponent window;

	public abstract void paint(Graphics g);

	public void processEvent(int type, int param) {
	}

	public Graphics getGraphics() {
		return new Graphics2(this);
	}

	public int getKeypadState() {
		return keypadState;
	}

	/** Stand-in only: the window's keyboard, or a test, sets the held keys. */
	public void setKeypadState(int state) {
		keypadState = state;
	}

	BufferedImage image() {
		if (image == null) image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		return image;
	}

	void show() {
		if (window != null) window.repaint();
	}
}
