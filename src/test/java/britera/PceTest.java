/*
 * Checks Pce's memory map, video output, interrupts, timer and joypad by writing straight to its
 * banks instead of running CPU code. Tests build a ROM in slot 001.PCE and program the video chip
 * and palette through the I/O page at bank $FF. They step whole frames with Tick, then inspect
 * Read results, IRQPending and the 424-wide Render buffer. The joypad input is the test's own pad
 * field.
 */
package britera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Render render;
	private Pce pce;
	private int pad;

	@Before
	public void setUp() throws Exception {
		System.setProperty("doja.ext0", tmp.getRoot().getPath());
		render = new Render(424, 256);
		Joystick joy = new Joystick(new MainCanvas()) {
			public int getState() {
				return pad;
			}
		};
		pce = new Pce(new M6502(), new Sound(), joy, new Debug(), render);
	}

	private void rom(int size, int header) throws Exception {
		byte[] b = new byte[size + header];
		// Each 8 KB bank starts with its own number and byte 1 holds 0x5A, so a Read shows which
		// file bank is mapped and whether a header was dropped.
		for (int i = 0; i < size; i += 0x2000) b[header + i] = (byte)(i >> 13);
		b[header + 1] = 0x5A;
		FileOutputStream o = new FileOutputStream(new File(tmp.getRoot(), "001.PCE"));
		o.write(b);
		o.close();
	}

	private void load() throws Exception {
		rom(0x2000, 0);
		assertTrue(pce.InitPCE("001.PCE", ""));
		pce.ResetPCE(new M6502());
	}

	private void reg(int r, int v) {
		// Offset 0 selects the register, and offsets 2 and 3 take its low and high bytes.
		pce.Write(0xFF, 0, r);
		pce.Write(0xFF, 2, v & 0xFF);
		pce.Write(0xFF, 3, v >> 8);
	}

	private void vram(int addr, int... words) {
		reg(0, addr);
		pce.Write(0xFF, 0, 2);
		for (int w : words) {
			pce.Write(0xFF, 2, w & 0xFF);
			pce.Write(0xFF, 3, w >> 8);
		}
	}

	private void colour(int i, int c) {
		pce.Write(0xFF, 0x402, i & 0xFF);
		pce.Write(0xFF, 0x403, i >> 8);
		pce.Write(0xFF, 0x404, c & 0xFF);
		pce.Write(0xFF, 0x405, c >> 8);
	}

	private void screen(int cr) {
		reg(5, cr);
		reg(9, 0);
		reg(12, 0x0F02);
		reg(11, 31);
		reg(13, 223);
	}

	private void frame() {
		for (int i = 0; i < 263; i++) pce.Tick(455);
	}

	private static int rgb(int b) {
		// Builds the expected 32-bit colour of a byte with green in bits 5–7, red in bits 2–4 and
		// blue in bits 0–1. Tests pass the 9-bit palette value shifted right once, so 0x1C0
		// becomes 0xE0, which gives green 7 × 36 = 252.
		return ((b >> 2 & 7) * 36) << 16 | ((b >> 5) * 36) << 8 | (b & 3) * 84;
	}

	private int pixel(int x, int y) {
		return render.getBuffer32()[y * 424 + x];
	}

	@Test
	public void initPceRejectsDummyAndMissingSlots() throws Exception {
		assertFalse(pce.InitPCE("002.PCE", ""));
		rom(256, 0);
		assertFalse(pce.InitPCE("001.PCE", ""));
	}

	@Test
	public void initPceDropsHeaderAndMirrors() throws Exception {
		rom(0x4000, 512);
		assertTrue(pce.InitPCE("001.PCE", ""));
		assertEquals(0x5A, pce.Read(0, 1));
		// Offset 1 reads 0x5A, so the 512-byte header was skipped. A 16 KB image has two banks, so
		// bank 0x7F mirrors bank 1.
		assertEquals(1, pce.Read(0x7F, 0));
		assertEquals(0, pce.Read(0x22, 0));
	}

	@Test
	public void rom384kIsSplitIntoTwoChips() throws Exception {
		rom(384 * 1024, 0);
		assertTrue(pce.InitPCE("001.PCE", ""));
		// 48 banks: the first 32 fill 0x00–0x1F and bank 0x20 repeats bank 0. Banks 32–47 sit at
		// 0x40–0x4F and appear again from 0x70.
		assertEquals(31, pce.Read(0x1F, 0));
		assertEquals(0, pce.Read(0x20, 0));
		assertEquals(32, pce.Read(0x40, 0));
		assertEquals(47, pce.Read(0x4F, 0));
		assertEquals(32, pce.Read(0x70, 0));
	}

	@Test
	public void ramMirrorsAndUnmappedReadsFF() throws Exception {
		load();
		pce.Write(0xF8, 0x123, 0x42);
		assertEquals(0x42, pce.Read(0xFB, 0x123));
		pce.Write(0x00, 0x1, 0);
		assertEquals(0x5A, pce.Read(0x00, 0x1));
		assertEquals(0xFF, pce.Read(0x80, 0));
		assertEquals(0xFF, pce.Read(0xFF, 0x1800));
	}

	@Test
	public void vramReadsBackWithIncrementAndDma() throws Exception {
		load();
		reg(5, 1 << 11);
		vram(0x1000, 0x1234, 0x5678);
		reg(1, 0x1020);
		pce.Write(0xFF, 0, 2);
		assertEquals(0x78, pce.Read(0xFF, 2));
		assertEquals(0x56, pce.Read(0xFF, 3));
		reg(5, 0);
		reg(16, 0x1000);
		reg(17, 0x2000);
		reg(15, 2);
		reg(18, 0x20);
		// A length of 0x20 copies 0x21 words, from 0x1000–0x1020 to 0x2000–0x2020, and raises
		// request 2. Reading the status returns the 0x10 bit and clears the request.
		assertEquals(2, pce.IRQPending());
		assertEquals(0x10, pce.Read(0xFF, 0));
		assertEquals(0, pce.IRQPending());
		reg(1, 0x2020);
		pce.Write(0xFF, 0, 2);
		assertEquals(0x78, pce.Read(0xFF, 2));
	}

	@Test
	public void backgroundTileIsDrawnFromBat() throws Exception {
		load();
		screen(0x80);
		colour(0, 0x007);
		colour(0x11, 0x1C0);
		colour(0x12, 0x038);
		colour(0x14, 0x005);
		colour(0x18, 0x100);
		vram(0x0000, 0x1100);
		vram(0x1000, 0x4080);
		vram(0x1008, 0x1020);
		frame();
		frame();
		// BAT entry 0x1100 picks palette 1 and tile 0x100 at VRAM 0x1000. Plane bits 0x80, 0x40,
		// 0x20 and 0x10 give pixels 0–3 the indices 1, 2, 4 and 8, so colours 0x11, 0x12, 0x14 and
		// 0x18. Pixel 4 and row 1 fall to colour 0.
		assertEquals(rgb(0x1C0 >> 1), pixel(0, 0));
		assertEquals(rgb(0x038 >> 1), pixel(1, 0));
		assertEquals(rgb(0x005 >> 1), pixel(2, 0));
		assertEquals(rgb(0x100 >> 1), pixel(3, 0));
		assertEquals(rgb(0x007 >> 1), pixel(4, 0));
		assertEquals(rgb(0x007 >> 1), pixel(0, 1));
		reg(7, 1);
		frame();
		assertEquals(rgb(0x038 >> 1), pixel(0, 0));
	}

	@Test
	public void byrWrittenMidFrameRestartsTheLineCounter() throws Exception {
		load();
		screen(0x80);
		colour(0x11, 0x1C0);
		colour(0x12, 0x038);
		vram(0x0000, 0x1100);
		vram(0x0020, 0x1101);
		vram(0x1000, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
		vram(0x1010, 0xFF00, 0xFF00, 0xFF00, 0xFF00, 0xFF00, 0xFF00, 0xFF00, 0xFF00);
		frame();
		while (pce.scanline != 23) pce.Tick(455);
		reg(8, 8);
		frame();
		assertEquals(rgb(0x1C0 >> 1), pixel(0, 2));
		assertEquals(rgb(0x038 >> 1), pixel(0, 3));
		assertEquals(rgb(0x038 >> 1), pixel(0, 9));
		assertEquals(0, pixel(0, 10));
	}

	@Test
	public void spritesAreDrawnFromSatbWithPriorityAndHit() throws Exception {
		load();
		screen(0xC1);
		colour(0x11, 0x1C0);
		colour(0x121, 0x038);
		colour(0x131, 0x1FF);
		vram(0x0000, 0x1100);
		vram(0x1000, 0xFF, 0xFF, 0xFF, 0xFF);
		vram(0x2000, 0xC000);
		// Sprite y 66 with x 35 or 36 places the two sprites at (3, 2) and (4, 2) once the 64 and
		// 32 offsets are removed, and the pattern at 0x2000 holds two pixels (0xC000). Attribute
		// 0x82 puts the first in palette 0x120 in front of the background. Attribute 0x03 puts the
		// second behind it in palette 0x130.
		vram(0x7F00, 66, 35, 0x100, 0x0082, 66, 36, 0x100, 0x0003);
		reg(19, 0x7F00);
		frame();
		assertEquals(0x28, pce.Read(0xFF, 0) & 0x28);
		frame();
		assertEquals(rgb(0x038 >> 1), pixel(3, 2));
		assertEquals(rgb(0x1C0 >> 1), pixel(5, 2));
		assertEquals(rgb(0x1C0 >> 1), pixel(4, 0));
		assertEquals(0x01, pce.Read(0xFF, 0) & 0x01);
	}

	@Test
	public void rasterAndVblankInterrupts() throws Exception {
		load();
		screen(0x0C);
		reg(6, 64 + 10);
		frame();
		pce.Read(0xFF, 0);
		while (pce.IRQPending() == 0) pce.Tick(455);
		assertEquals(30, pce.scanline);
		assertEquals(0x04, pce.Read(0xFF, 0));
		assertEquals(0, pce.IRQPending());
		while (pce.IRQPending() == 0) pce.Tick(455);
		assertEquals(20 + 224, pce.scanline);
		assertEquals(0x20, pce.Read(0xFF, 0) & 0x20);
		pce.Write(0xFF, 0x1402, 2);
		assertFalse(pce.Tick(455 * (262 - 244)));
		assertTrue(pce.Tick(455));
		pce.Tick(455 * 244);
		assertEquals(0, pce.IRQPending());
		assertEquals(2, pce.Read(0xFF, 0x1403) & 7);
	}

	@Test
	public void timerFiresAfterReloadPlusOneTicks() throws Exception {
		load();
		pce.Write(0xFF, 0xC00, 2);
		pce.Write(0xFF, 0xC01, 1);
		// Reload 2 fires after (2 + 1) × 1024 = 3072 cycles, and the counter reloads to 2.
		pce.Tick(3 * 1024 - 1);
		assertEquals(0, pce.IRQPending());
		pce.Tick(1);
		assertEquals(4, pce.IRQPending());
		assertEquals(2, pce.Read(0xFF, 0xC00) & 0x7F);
		pce.Write(0xFF, 0x1402, 4);
		assertEquals(0, pce.IRQPending());
		pce.Write(0xFF, 0x1402, 0);
		pce.Write(0xFF, 0x1403, 0);
		assertEquals(0, pce.IRQPending());
	}

	@Test
	public void joypadReadsActiveLowBySel() throws Exception {
		load();
		pad = 0x10 | 0x08;
		pce.Write(0xFF, 0x1000, 1);
		// pad 0x18 is up plus 0x08, both read active low. Select 1 gives the directions, with up
		// as bit 0 (0xBE). Select 0 gives the buttons, with 0x08 as bit 3 (0xB7). The value 3
		// reads all low.
		assertEquals(0xBE, pce.Read(0xFF, 0x1000));
		pce.Write(0xFF, 0x1000, 0);
		assertEquals(0xB7, pce.Read(0xFF, 0x1000));
		pce.Write(0xFF, 0x1000, 3);
		assertEquals(0xB0, pce.Read(0xFF, 0x1000));
	}
}
