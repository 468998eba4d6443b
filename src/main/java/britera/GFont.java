/*
 * Draws text and a background image on the screen. The constructor loads a font sheet and a
 * background from the application resources. The sheet is treated as a 16 by 16 grid of equal
 * glyph cells. DrawString copies one cell per character, and drawBackGround clears the screen and
 * centres the background horizontally. If loading fails, the stack trace is printed and the images
 * stay null.
 */
package britera;

import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;

public class GFont {
	private static final int IMG_DIV_COUNT = 16;
	private Image fontImage;
	private Image bgImage;
	private int fontWidth;
	private int fontHeight;

	public int getFontWidth() {
		return fontWidth;
	}

	public int getFontHeight() {
		return fontHeight;
	}

	public GFont() {
		try {
			MediaImage mi = MediaManager.getImage("resource:///font.gif");
			mi.use();
			fontImage = mi.getImage();

			mi = MediaManager.getImage("resource:///britera.gif");
			mi.use();
			bgImage = mi.getImage();

			// Cell size comes from the sheet size; for example, a sheet 128 pixels wide gives
			// glyphs 8 pixels wide.
			fontWidth = fontImage.getWidth()/IMG_DIV_COUNT;
			fontHeight = fontImage.getHeight()/IMG_DIV_COUNT;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void DrawString(Graphics g, String msg, int baseX, int baseY)
	{
		int indexX, indexY;
		int dx = baseX, dy = baseY;
		int sx, sy;
		char c;

		for (int i = 0; i < msg.length(); ++i) {
			c = msg.charAt(i);
			switch (c) {
				case '\n':
					dx = baseX;
					dy += fontHeight;
					break;
				default:
					// Glyphs start at the space character. For example, 'A' (0x41) gives index 33,
					// which is column 1, row 2 of the grid.
					int charIndex = c - 0x20;
					indexX = charIndex % IMG_DIV_COUNT;
					indexY = charIndex / IMG_DIV_COUNT;
					sx = fontWidth*indexX;
					sy = fontHeight*indexY;
					// Copies a region one pixel smaller than the cell in each direction, while the
					// pen still advances by the full cell width.
					g.drawImage(fontImage,
								dx, dy, sx, sy,
								fontWidth-1, fontHeight-1);
					dx+=fontWidth;
					break;
			}
		}
	}

	public void drawBackGround(Graphics g, int width, int height)
	{
		g.clearRect(0, 0, width, height);
		// When the image is wider than the screen, dx is negative and the overflow is split evenly
		// between the two sides.
		int dx = (width - bgImage.getWidth()) / 2;
		int dy = 0;
		g.drawImage(bgImage, dx, dy);
	}
}
