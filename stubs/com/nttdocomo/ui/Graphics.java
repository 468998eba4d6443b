// Stand-in for the phone's DoJa runtime (not the real platform): drawing on a Canvas's image with AWT.
package com.nttdocomo.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics {
	public static final int BLACK = 0, WHITE = 7;

	protected final Canvas canvas;
	private final Graphics2D g;

	protected Graphics(Canvas canvas) {
		this.canvas = canvas;
		this.g = canvas.image().createGraphics();
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	/**
	 * Every name other than WHITE gives black in this stub, while DoJa's Graphics maps each of its
	 * named colours to that colour.
	 */
	public static int getColorOfName(int name) {
		return name == WHITE ? 0xFFFFFF : 0x000000;
	}

	public void lock() {
	}

	public void unlock(boolean forced) {
		canvas.show();
	}

	public void clearClip() {
		g.setClip(null);
	}

	public void setColor(int c) {
		g.setColor(new java.awt.Color(c));
	}

	public void setFont(Font font) {
		g.setFont(font.font);
	}

	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y);
	}

	public void clearRect(int x, int y, int w, int h) {
		java.awt.Color old = g.getColor();
		g.setColor(new java.awt.Color(canvas.background));
		g.fillRect(x, y, w, h);
		g.setColor(old);
	}

	public void drawImage(Image img, int x, int y) {
		g.drawImage(img.image, x, y, null);
	}

	/** Draws the part of img at (sx, sy, w, h) that lies inside img; nothing for the rest. */
	public void drawImage(Image img, int dx, int dy, int sx, int sy, int w, int h) {
		BufferedImage src = img.image;
		int x0 = Math.max(sx, 0), y0 = Math.max(sy, 0);
		int x1 = Math.min(sx + w, src.getWidth()), y1 = Math.min(sy + h, src.getHeight());
		if (x0 >= x1 || y0 >= y1) return;
		g.drawImage(src.getSubimage(x0, y0, x1 - x0, y1 - y0), dx + x0 - sx, dy + y0 - sy, null);
	}

	public void setPixels(int x, int y, int w, int h, int[] pixels, int off) {
		BufferedImage dst = canvas.image();
		int cw = Math.min(w, dst.getWidth() - x), ch = Math.min(h, dst.getHeight() - y);
		if (cw > 0 && ch > 0) dst.setRGB(x, y, cw, ch, pixels, off, w);
	}
}
