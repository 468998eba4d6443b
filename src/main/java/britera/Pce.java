/*
 * Models the console around the CPU. Read and Write take an MPR bank number and a 13-bit offset:
 * 0x00-0x7F go to ROM banks, 0xF8-0xFB to one shared 8 KB RAM, and 0xFF to the VDC, VCE, PSG,
 * timer, joypad and interrupt ports. The CPU passes each instruction's cycles to Tick, which runs
 * the timer and steps 455-cycle scanlines. EndLine draws visible lines into an indexed frame
 * buffer, and StartLine raises VDC events and presents the frame at vblank. After 263 lines
 * FrameStart recomputes the display window. InitPCE fills the bank map; ResetPCE then clears state
 * and starts the CPU from the card's reset vector.
 */
package britera;

import java.io.InputStream;
import java.util.Vector;

/** PC Engine machine: memory map, VDC (HuC6270), VCE, PSG registers, timer, joypad, interrupts. */
public class Pce {
	public int scanline;

	private static final int LINE_CYCLES = 455;
	private static final int LINES = 263;
	private static final int W = 424;
	private static final int H = 256;

	private Sound sound;
	private Joystick joystick;
	private Render render;

	/**
	 * There are 128 ROM bank slots of 8 KB. Until a card is loaded, every slot points to one array
	 * filled with 0xFF.
	 */
	private byte[][] map = new byte[128][];
	private byte[] ram = new byte[0x2000];
	/**
	 * Holds the last byte written to or read from ports $0800-$17FF; reads of bits the hardware
	 * leaves undriven return it.
	 */
	private int ioBuffer;

	/**
	 * timerCycles gathers CPU cycles toward 1024-cycle ticks, and timerCount counts down from the
	 * 7-bit timerReload.
	 */
	private int timerReload, timerCount, timerCycles;
	private boolean timerOn;
	/**
	 * In irqMask and IRQPending, bit 4 is the timer and bit 2 is the VDC; irqTimer is 4 while a
	 * timer interrupt is pending.
	 */
	private int irqMask, irqTimer;
	private boolean irqVdc;
	private int joySel, joyClr;

	/**
	 * Six channels of 16 slots. Channel registers 2-7 go to channel * 16 + r, while global
	 * registers 1, 8 and 9 keep their own index.
	 */
	private int[] psg = new int[6*16];
	private int psgCh;

	/**
	 * 32K 16-bit words. Writes to addresses 0x8000 and above are dropped.
	 */
	private char[] vram = new char[0x8000];
	private int[] reg = new int[32];
	/**
	 * vdcAR selects the VDC register, readBuf holds the prefetched VRAM word for data reads, and
	 * writeLatch keeps the low byte of a VRAM write until its high byte arrives.
	 */
	private int vdcAR, vdcStatus, readBuf, writeLatch;
	private boolean satbPending;
	private SPR[] sat = new SPR[64];

	private int[] vce = new int[512];
	private int vceAddr, vceCtrl;

	private int lineCycles;
	private int displayStart, vblankLine;
	private int bgY;
	/**
	 * True until the first visible line loads the scroll from register 8. After that, writes to
	 * register 8 reset bgY during the frame.
	 */
	private boolean bgYFirst;
	private boolean drawFrame = true;
	/**
	 * One byte per pixel, holding the VCE colour shifted right by one, with rows W bytes apart.
	 */
	private byte[] frame = new byte[W*H];
	private int[] bgLine = new int[W];
	private int[] spLine = new int[W];
	private int[] spList = new int[64];

	public Pce(M6502 cpu, Sound sound, Joystick joystick, Debug debug, Render render) {
		this.sound = sound;
		this.joystick = joystick;
		this.render = render;
		byte[] empty = new byte[0x2000];
		for (int i = 0; i < empty.length; i++) empty[i] = (byte)0xFF;
		for (int i = 0; i < 128; i++) map[i] = empty;
		for (int i = 0; i < 64; i++) sat[i] = new SPR();
	}

	/**
	 * Reads the slot file in 8 KB banks. A 512-byte header is dropped. A card of two chips such as
	 * 384 KB repeats its first 256 or 512 KB through $00-$3F and the rest through $40-$7F; other
	 * sizes repeat through $00-$7F.
	 */
	public boolean InitPCE(String name, String backupName) {
		SDbinding sd = new SDbinding();
		InputStream is = sd.openInputStream(name);
		Vector chunks = new Vector();
		int size = 0;
		if (is != null) {
			try {
				int n;
				do {
					byte[] b = new byte[0x2000];
					int r;
					n = 0;
					while (n < 0x2000 && (r = is.read(b, n, 0x2000 - n)) > 0) n += r;
					if (n > 0) {
						chunks.addElement(b);
						size += n;
					}
				} while (n == 0x2000);
			} catch (Exception e) {
				// A read error gives a size of 0, so the load fails below.
				size = 0;
			}
			try { is.close(); } catch (Exception e) {}
		}
		sd.close();
		// A file 512 bytes longer than a multiple of 8 KB is taken to have a header. For example,
		// 262656 bytes gives 256 KB of banks.
		int head = (size & 0x1FFF) == 512 ? 512 : 0;
		size -= head;
		if (size < 0x2000) return false;
		int banks = (size + 0x1FFF) >> 13;
		byte[][] rom = new byte[banks][];
		for (int i = 0; i < banks; i++) {
			byte[] b = (byte[])chunks.elementAt(i);
			if (head != 0) {
				byte[] d = new byte[0x2000];
				// Without the header each bank is shifted: it takes the rest of its own chunk plus
				// the first 512 bytes of the next.
				System.arraycopy(b, head, d, 0, 0x2000 - head);
				if (i + 1 < chunks.size()) {
					System.arraycopy((byte[])chunks.elementAt(i + 1), 0, d, 0x2000 - head, head);
				}
				b = d;
			}
			rom[i] = b;
		}
		// p is the largest power of two not above banks. For 48 banks p = 32: $00-$3F repeat
		// rom[0..31] and $40-$7F repeat rom[32..47].
		int p = 1;
		while (p * 2 <= banks) p *= 2;
		for (int i = 0; i < 128; i++) {
			if (banks != p && p >= 32 && p <= 64) {
				map[i] = i < 0x40 ? rom[i % p] : rom[p + (i - 0x40) % (banks - p)];
			} else {
				map[i] = rom[i % banks];
			}
		}
		sound.InitSound(0);
		return true;
	}

	public void ResetPCE(M6502 cpu) {
		int i;
		for (i = 0; i < ram.length; i++) ram[i] = 0;
		for (i = 0; i < vram.length; i++) vram[i] = 0;
		for (i = 0; i < reg.length; i++) reg[i] = 0;
		for (i = 0; i < vce.length; i++) vce[i] = 0;
		for (i = 0; i < psg.length; i++) psg[i] = 0;
		for (i = 0; i < 64; i++) {
			// A raw SAT value of 0 becomes y = -64 and x = -32, the same offsets StartLine
			// subtracts.
			sat[i].y = -64;
			sat[i].x = -32;
			sat[i].no = 0;
			sat[i].atr = 0;
		}
		vdcAR = vdcStatus = readBuf = writeLatch = 0;
		satbPending = false;
		vceAddr = vceCtrl = 0;
		timerReload = timerCount = timerCycles = 0;
		timerOn = false;
		irqMask = irqTimer = 0;
		irqVdc = false;
		joySel = joyClr = psgCh = ioBuffer = 0;
		scanline = lineCycles = 0;
		bgY = 0;
		bgYFirst = true;
		FrameStart();
		cpu.Reset6502(this);
	}

	public int Read(int bank, int offset) {
		// Banks 0x80-0xF7 and 0xFC-0xFE read as 0xFF. Write ignores everything except RAM and I/O,
		// so ROM cannot be changed.
		if (bank < 0x80) return map[bank][offset] & 0xFF;
		if (bank >= 0xF8 && bank <= 0xFB) return ram[offset] & 0xFF;
		if (bank == 0xFF) return ReadIO(offset);
		return 0xFF;
	}

	public void Write(int bank, int offset, int value) {
		if (bank >= 0xF8 && bank <= 0xFB) {
			ram[offset] = (byte)value;
		} else if (bank == 0xFF) {
			WriteIO(offset, value & 0xFF);
		}
	}

	public int IRQPending() {
		// A set bit in irqMask hides that source from the CPU.
		return (irqTimer | (irqVdc ? 2 : 0)) & ~irqMask;
	}

	public boolean Tick(int cycles) {
		boolean end = false;
		if (timerOn) {
			timerCycles += cycles;
			// Each 1024 cycles counts down once. At 0 the counter reloads and raises the timer
			// interrupt, so a reload value R gives R + 1 ticks between interrupts.
			while (timerCycles >= 1024) {
				timerCycles -= 1024;
				if (timerCount == 0) {
					timerCount = timerReload;
					irqTimer = 4;
				} else {
					timerCount--;
				}
			}
		}
		lineCycles += cycles;
		// One call can cross several lines. EndLine finishes the current line before the counter
		// moves on, and StartLine opens the next one.
		while (lineCycles >= LINE_CYCLES) {
			lineCycles -= LINE_CYCLES;
			EndLine();
			if (++scanline == LINES) {
				scanline = 0;
				end = true;
				// end is returned so that Run6502 closes the frame. FrameStart reads the VDC
				// registers as they are at that moment.
				FrameStart();
			}
			StartLine();
		}
		return end;
	}

	public void SetDrawFrame(boolean draw) {
		drawFrame = draw;
	}

	private int ReadIO(int a) {
		int v;
		if (a < 0x0400) {
			switch (a & 3) {
			// Reading the status clears it and drops the VDC interrupt line.
			case 0:
				v = vdcStatus;
				vdcStatus = 0;
				irqVdc = false;
				return v;
			case 2:
				return readBuf & 0xFF;
			// The high-byte read returns the prefetched word, then advances read address register
			// 1 and prefetches the next word, but only while register 2 is selected.
			case 3:
				v = readBuf >> 8;
				if (vdcAR == 2) {
					reg[1] = (reg[1] + Increment()) & 0xFFFF;
					readBuf = vram[reg[1] & 0x7FFF];
				}
				return v;
			default:
				return 0;
			}
		}
		if (a < 0x0800) {
			switch (a & 7) {
			case 4:
				return vce[vceAddr] & 0xFF;
			case 5:
				// Bits 1-7 of the high byte read as 1. Reading the high byte advances the colour
				// address, as writing it does.
				v = vce[vceAddr] >> 8 | 0xFE;
				vceAddr = (vceAddr + 1) & 0x1FF;
				return v;
			default:
				return 0xFF;
			}
		}
		if (a < 0x0C00) return ioBuffer;
		if (a < 0x1000) {
			// The low seven bits give the counter, and bit 7 keeps the buffer's old value.
			ioBuffer = (ioBuffer & 0x80) | timerCount;
		} else if (a < 0x1400) {
			int s = joystick.getState();
			// joySel picks the direction nibble or the button nibble. Pressed keys read as 0, and
			// joyClr forces all four to read pressed. For example, Up with joySel 1 gives 0xBE.
			s = (joySel != 0 ? s >> 4 : s) & 15;
			ioBuffer = 0xB0 | (joyClr != 0 ? 0 : ~s & 15);
		} else if (a < 0x1800) {
			if ((a & 3) == 2) {
				ioBuffer = (ioBuffer & 0xF8) | irqMask;
			} else if ((a & 3) == 3) {
				ioBuffer = (ioBuffer & 0xF8) | irqTimer | (irqVdc ? 2 : 0);
			}
		} else {
			return 0xFF;
		}
		return ioBuffer;
	}

	private void WriteIO(int a, int v) {
		if (a < 0x0400) {
			switch (a & 3) {
			case 0:
				vdcAR = v & 0x1F;
				break;
			case 2:
				// The low byte for VRAM data is only latched. The high-byte write stores the whole
				// word at write address register 0 and then moves that address on.
				if (vdcAR == 2) {
					writeLatch = v;
				} else {
					// Other registers are assembled from two byte writes; only the high-byte write
					// passes high = true.
					WriteReg(vdcAR, (reg[vdcAR] & 0xFF00) | v, false);
				}
				break;
			case 3:
				if (vdcAR == 2) {
					int w = reg[0];
					if (w < 0x8000) vram[w] = (char)(writeLatch | v << 8);
					reg[0] = (w + Increment()) & 0xFFFF;
				} else {
					WriteReg(vdcAR, (reg[vdcAR] & 0xFF) | v << 8, true);
				}
				break;
			}
		} else if (a < 0x0800) {
			switch (a & 7) {
			case 0:
				vceCtrl = v;
				break;
			case 2:
				vceAddr = (vceAddr & 0x100) | v;
				break;
			case 3:
				vceAddr = (vceAddr & 0xFF) | (v & 1) << 8;
				break;
			case 4:
				vce[vceAddr] = (vce[vceAddr] & 0x100) | v;
				break;
			case 5:
				vce[vceAddr] = (vce[vceAddr] & 0xFF) | (v & 1) << 8;
				vceAddr = (vceAddr + 1) & 0x1FF;
				break;
			}
		} else if (a < 0x1800) {
			ioBuffer = v;
			if (a < 0x0C00) {
				int r = a & 15;
				if (r == 0) {
					psgCh = v & 7;
				} else if (r <= 9 && psgCh < 6) {
					// Channel numbers 6 and 7 can be selected, but they store nothing.
					psg[r == 1 || r >= 8 ? r : psgCh*16 + r] = v;
					sound.write_psg(psgCh);
				}
			} else if (a < 0x1000) {
				if ((a & 1) == 0) {
					timerReload = v & 0x7F;
				} else if ((v & 1) != 0 && !timerOn) {
					timerOn = true;
					timerCount = timerReload;
					timerCycles = 0;
				} else if ((v & 1) == 0) {
					timerOn = false;
				}
			} else if (a < 0x1400) {
				joySel = v & 1;
				joyClr = v & 2;
			} else if ((a & 3) == 2) {
				irqMask = v & 7;
			} else if ((a & 3) == 3) {
				// Writing to the timer-status port clears the pending timer interrupt.
				irqTimer = 0;
			}
		}
	}

	private int Increment() {
		// Bits 11-12 of register 5 choose the step after each VRAM access. For example, 1 gives
		// 32, which walks down a column of a 32-wide map.
		switch ((reg[5] >> 11) & 3) {
		case 0: return 1;
		case 1: return 32;
		case 2: return 64;
		default: return 128;
		}
	}

	private void WriteReg(int r, int v, boolean high) {
		// Registers 20-31 are ignored.
		if (r >= 20) return;
		reg[r] = v;
		if (r == 1) {
			readBuf = vram[v & 0x7FFF];
		} else if (r == 8) {
			if (!bgYFirst) bgY = v & 0x1FF;
		} else if (r == 18 && high) {
			int dcr = reg[15];
			int src = reg[16], dst = reg[17];
			// DMA runs entirely on the high-byte write of register 18 and copies reg[18] + 1
			// words, so 0x00FF moves 256. DCR bits 2 and 3 make source and destination count down,
			// and bit 1 raises the completion interrupt.
			for (int n = reg[18]; n >= 0; n--) {
				if (dst < 0x8000) vram[dst] = vram[src & 0x7FFF];
				src = (src + ((dcr & 4) != 0 ? -1 : 1)) & 0xFFFF;
				dst = (dst + ((dcr & 8) != 0 ? -1 : 1)) & 0xFFFF;
			}
			reg[16] = src;
			reg[17] = dst;
			reg[18] = 0xFFFF;
			vdcStatus |= VDC_Status.VDC_DMAfinish;
			if ((dcr & 2) != 0) irqVdc = true;
		} else if (r == 19) {
			// Writing the sprite table address queues a copy into sat at the next vblank.
			satbPending = true;
		}
	}

	private void FrameStart() {
		int vsr = reg[12];
		displayStart = (vsr & 0x1F) + 1 + (vsr >> 8) + 2;
		if (displayStart > LINES - 2) displayStart = LINES - 2;
		vblankLine = displayStart + (reg[13] & 0x1FF) + 1;
		if (vblankLine > LINES - 1) vblankLine = LINES - 1;
	}

	private void StartLine() {
		// A raster compare value of 64 matches the first visible line, so line displayStart + n
		// matches n + 64.
		if (scanline >= displayStart && scanline - displayStart + 64 == (reg[6] & 0x3FF)) {
			vdcStatus |= VDC_Status.VDC_RasHit;
			if ((reg[5] & 4) != 0) irqVdc = true;
		}
		if (scanline == vblankLine) {
			vdcStatus |= VDC_Status.VDC_InVBlank;
			if ((reg[5] & 8) != 0) irqVdc = true;
			// DCR bit 4 repeats the sprite table copy at every vblank.
			if (satbPending || (reg[15] & 0x10) != 0) {
				int a = reg[19];
				for (int i = 0; i < 64; i++, a += 4) {
					SPR s = sat[i];
					// Positions are stored on screen with the 64 and 32 offsets removed, and
					// pattern numbers drop the word's low bit.
					s.y = (vram[a & 0x7FFF] & 0x3FF) - 64;
					s.x = (vram[(a + 1) & 0x7FFF] & 0x3FF) - 32;
					s.no = (vram[(a + 2) & 0x7FFF] >> 1) & 0x3FF;
					s.atr = vram[(a + 3) & 0x7FFF];
				}
				satbPending = false;
				vdcStatus |= VDC_Status.VDC_SATBfinish;
				if ((reg[15] & 1) != 0) irqVdc = true;
			}
			bgYFirst = true;
			// The joypad is sampled once per frame, and the next frame's first line reloads the
			// scroll.
			joystick.Update();
			if (drawFrame) {
				int h = vblankLine - displayStart;
				render.DrawVramImage(frame, 0, 0, Width(), h > H ? H : h);
			}
		}
	}

	private int Width() {
		// (low 7 bits of register 11 + 1) * 8, capped at W. For example, 0x1F gives 256.
		int w = ((reg[11] & 0x7F) + 1) * 8;
		return w > W ? W : w;
	}

	private void EndLine() {
		// Only lines between displayStart and vblankLine scroll and draw.
		if (scanline < displayStart || scanline >= vblankLine) return;
		if (bgYFirst) {
			bgY = reg[8] & 0x1FF;
			bgYFirst = false;
		} else {
			bgY = (bgY + 1) & 0x1FF;
		}
		int row = scanline - displayStart;
		if (drawFrame && row < H) DrawLine(row);
	}

	private void DrawLine(int row) {
		int cr = reg[5];
		int w = Width();
		int[] bg = bgLine;
		int[] sp = spLine;
		int i;
		for (i = 0; i < w; i++) {
			bg[i] = 0;
			sp[i] = 0;
		}
		if ((cr & 0x80) != 0) {
			int mwr = reg[9];
			// Map sizes come from register 9: 32, 64 or 128 cells wide and 32 or 64 tall. The
			// width 256 that field value 3 would give is capped to 128.
			int mapW = 32 << ((mwr >> 4) & 3);
			if (mapW > 128) mapW = 128;
			int mapH = (mwr & 0x40) != 0 ? 64 : 32;
			int rowAddr = ((bgY >> 3) & (mapH - 1)) * mapW;
			int x = reg[7] & 0x3FF;
			for (i = 0; i < w; ) {
				int bat = vram[rowAddr + ((x >> 3) & (mapW - 1))];
				// Tile number (low 12 bits) * 16 words plus the row in the tile locates planes
				// 0/1, and planes 2/3 sit 8 words later. Palette bits 12-15 become bits 4-7 of the
				// colour index.
				int a = ((bat & 0xFFF) << 4) + (bgY & 7);
				int p01 = vram[a & 0x7FFF], p23 = vram[(a + 8) & 0x7FFF];
				int pal = (bat >> 8) & 0xF0;
				for (int b = 7 - (x & 7); b >= 0 && i < w; b--, i++, x++) {
					// Plane bits come from bit b, b + 8, b + 16 and b + 24 of the two words,
					// giving a 4-bit colour where 0 is transparent.
					int c = (p01 >> b & 1) | (p01 >> (b + 7) & 2) | (p23 >> b << 2 & 4) | (p23 >> (b + 5) & 8);
					if (c != 0) bg[i] = pal | c;
				}
			}
		}
		if ((cr & 0x40) != 0) DrawSprites(row, w, cr);
		int base = row * W;
		byte[] f = frame;
		int[] vce = this.vce;
		for (i = 0; i < w; i++) {
			int s = sp[i], b = bg[i];
			// A sprite pixel wins when its priority bit (0x200) is set or the background is
			// transparent. Sprite colours use VCE entries 256-511 through bit 0x100.
			if (s != 0 && ((s & 0x200) != 0 || b == 0)) {
				b = s & 0x1FF;
			}
			f[base + i] = (byte)(vce[b] >> 1);
		}
	}

	private static int SpriteHeight(int atr) {
		int hc = (atr >> 12) & 3;
		// Bits 12-13 of the attribute: 0 gives 16 lines, 1 gives 32, and 2 or 3 give 64.
		return hc == 0 ? 16 : hc == 1 ? 32 : 64;
	}

	private void DrawSprites(int row, int w, int cr) {
		int n = 0, cells = 0;
		for (int i = 0; i < 64; i++) {
			SPR s = sat[i];
			int h = SpriteHeight(s.atr);
			if (row < s.y || row >= s.y + h) continue;
			cells += (s.atr & 0x100) != 0 ? 2 : 1;
			// Past 16 cells on one line, the overflow flag is set and later sprites are skipped; a
			// 32-wide sprite counts as two cells.
			if (cells > 16) {
				vdcStatus |= VDC_Status.VDC_Over;
				if ((cr & 2) != 0) irqVdc = true;
				break;
			}
			spList[n++] = i;
		}
		int[] sp = spLine;
		// Sprites are drawn from the highest index down, so sprite 0 is painted last and ends up
		// on top.
		while (--n >= 0) {
			SPR s = sat[spList[n]];
			int atr = s.atr;
			int wc = (atr & 0x100) != 0 ? 2 : 1;
			int h = SpriteHeight(atr);
			int yy = row - s.y;
			if ((atr & 0x8000) != 0) yy = h - 1 - yy;
			// Clears the pattern bits a wide or tall sprite spans. Width 2 clears bit 0, height 32
			// clears bit 1, and height 64 clears bits 1-2.
			int no = s.no & ~(wc - 1) & ~((h >> 4) - 1 << 1);
			int col = 0x100 | (atr & 0x0F) << 4 | (atr & 0x80) << 2;
			boolean hit = false;
			for (int cx = 0; cx < wc; cx++) {
				// Each 16x16 pattern is 64 words, made of four 16-word planes. Tall sprites step
				// two patterns per 16 rows.
				int a = ((no + (yy >> 4) * 2 + cx) << 6) + (yy & 15);
				int p0 = vram[a & 0x7FFF], p1 = vram[(a + 16) & 0x7FFF];
				int p2 = vram[(a + 32) & 0x7FFF], p3 = vram[(a + 48) & 0x7FFF];
				// Horizontal flip reverses both the cell order and the bit order inside each cell.
				int x0 = s.x + ((atr & 0x800) != 0 ? wc - 1 - cx : cx) * 16;
				for (int px = 0; px < 16; px++) {
					int sx = x0 + px;
					if (sx < 0 || sx >= w) continue;
					int b = (atr & 0x800) != 0 ? px : 15 - px;
					int c = (p0 >> b & 1) | (p1 >> b & 1) << 1 | (p2 >> b & 1) << 2 | (p3 >> b & 1) << 3;
					if (c != 0) {
						if (sp[sx] != 0) hit = true;
						sp[sx] = col | c;
					}
				}
			}
			// The collision flag is set only while drawing sprite 0, when it lands on a pixel
			// another sprite already drew.
			if (hit && n == 0 && spList[0] == 0) {
				vdcStatus |= VDC_Status.VDC_SpHit;
				if ((cr & 1) != 0) irqVdc = true;
			}
		}
	}
}
