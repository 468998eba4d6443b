/*
 * Converts an 8-bit palette-indexed frame into device colours, using a fixed 256-entry lookup
 * table. The converted pixels are written into an int buffer the size of the render area, which
 * getBuffer32 hands out for drawing.
 */
package britera;

import com.nttdocomo.ui.Graphics;

public class Render {
	private int width;
	private int height;
	private int[] palTable = new int[256];
	private int[] buffer32;

	public Render(int width, int height) {
		this.width = width;
		this.height = height;
		buffer32 = new int[width*height];
		CreatePaletteTable();
	}

	public void CreatePaletteTable() {
		int i, rgb;
		for( i = 0; i < palTable.length; ++i ) {
			// Byte layout: bits 5-7 are green, bits 2-4 are red and bits 0-1 are blue. For
			// example, 0xFF gives red 7*36=252, green 252 and blue 3*84=252.
			palTable[i]  = ((i>>2) & 7) * 36 << 16 & 0x00ff0000;
			palTable[i] |= ((i>>5)    ) * 36 <<  8 & 0x0000ff00;
			palTable[i] |= ((i  ) & 3) * 84 <<  0 & 0x000000ff;
		}
		for( i = 0; i < palTable.length; ++i ) {
			rgb = palTable[i];
			palTable[i] = Graphics.getColorOfRGB(rgb>>16&0xff, rgb>>8&0xff, rgb&0xff);
		}
	}

	public void DrawVramImage(byte[] buffer8, int offX, int offY, int width, int height) {
		int[] buffer32 = this.buffer32;
		int[] palTable = this.palTable;
		int index = offY * this.width;
		// The loop stops at row height counted from the top, so rows offY to height-1 are
		// converted. buffer8 must use the same row stride this.width as buffer32.
		int indexYEnd = height * this.width;
		do {
			int indexXEnd;
			index += offX;
			indexXEnd = index + width;
			// Converts four pixels per pass, so width is expected to be a multiple of 4.
			do {
				buffer32[index]   = palTable[buffer8[index] & 0xff];
				buffer32[index+1] = palTable[buffer8[index+1] & 0xff];
				buffer32[index+2] = palTable[buffer8[index+2] & 0xff];
				buffer32[index+3] = palTable[buffer8[index+3] & 0xff];
				index += 4;
			} while (index < indexXEnd);
			index += this.width - width - offX;
		} while (index < indexYEnd);
	}

	public int[] getBuffer32() {
		return buffer32;
	}
}
