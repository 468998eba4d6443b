package wsx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wsx2.dojapcmsound.PcmAudioHandler;

public class MldTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Clips are written as NNNN.mld in this folder.
		System.setProperty("doja.sound", tmp.getRoot().getPath());
	}

	private byte[] clip(int n) throws Exception {
		File f = new File(tmp.getRoot(), String.format("%04d.mld", n));
		assertTrue(f.getName(), f.isFile());
		return Files.readAllBytes(f.toPath());
	}

	private static int be(byte[] b, int pos, int len) {
		int v = 0;
		for (int i = 0; i < len; i++) v = (v << 8) | (b[pos + i] & 0xFF);
		return v;
	}

	private static void assertBytes(byte[] b, int pos, int... want) {
		for (int i = 0; i < want.length; i++) assertEquals("byte " + (pos + i), want[i], b[pos + i] & 0xFF);
	}

	// The MLD fills the first end bytes of the player's buffer; the rest of the buffer is unused (zeros).
	private static void assertMld(byte[] b, int end) {
		assertTrue(end <= b.length);
		assertEquals("melo", new String(b, 0, 4));
		// The size counts everything after "melo" and itself: end - 8.
		assertEquals(end - 8, be(b, 4, 4));
		for (int i = end; i < b.length; i++) assertEquals("byte " + i, 0, b[i]);
	}

	// 21-byte mldheader, trac at 21, the track's end event closing the content at end
	private static void assertMelody(byte[] b, int end) {
		assertMld(b, end);
		assertEquals("trac", new String(b, 21, 4));
		// The track size excludes the 21-byte header and 8 bytes of "trac" and size: end - 29.
		assertEquals(end - 29, be(b, 25, 4));
		// Every clip closes with these four bytes.
		assertBytes(b, end - 4, 0x04, 0xFF, 0xDF, 0x00);
	}

	// Pulse 1 at period 0xFD: 111875 / 254 = 440 Hz, doubled three times 3520, below the first step
	// (3612, 3620): note 0 + 12 * (5 - 3) = 24. Pulse 2 at period 20: 111875 / 21 = 5327 Hz, in range,
	// below the eighth step (5431): note 7 + 60 = 67, written as 55 with octave shift up (1).
	private static void writeNotes(NESApu apu, int duty2) {
		apu.apu_write(0x4015, 0x03);
		apu.apu_write(0x4000, 0x3F);
		apu.apu_write(0x4004, duty2 << 6 | 0x3F);
		apu.apu_write(0x4002, 0xFD);
		apu.apu_write(0x4003, 0x00);
		apu.apu_write(0x4006, 20);
		apu.apu_write(0x4007, 0x00);
	}

	@Test
	public void psgiClipHoldsTheNotesOfTheWrittenPeriods() throws Exception {
		PSGi psgi = new PSGi();
		psgi.setMode(PSGi.MODE_PRESET);
		psgi.setChEnable(0, true);
		psgi.setChEnable(1, true);
		psgi.setToneBank(0, 80);
		psgi.setSoundEnable(true);
		NESApu apu = new NESApu_NP2(psgi);
		apu.apu_reset();
		writeNotes(apu, 0);
		apu.apu_emulate_frame();
		byte[] b = clip(1);
		// Header, trac header, 32 bytes of events, then the 4-byte end.
		assertMelody(b, 21 + 8 + 32 + 4);
		// Notes 24 and 55 (with 0x40 marking channel 1) follow the periods worked out above
		// writeNotes.
		assertBytes(b, 29, 0x03, 0xFF, 0xE1, 0x03, 0x00, 0xFF, 0xE0, 0x10, 0x00, 0xFF, 0xE2, 46, 0x00, 24, 0x04, 0xFC,
				0x00, 0xFF, 0xE1, 0x43, 0x00, 0xFF, 0xE0, 0x50, 0x00, 0xFF, 0xE2, 0x40 | 46, 0x00, 0x40 | 55, 0x04, 0xFD);
	}

	// 15 frames of the two notes after a track header of headLen, each led by pre and a 3-tick wait
	private byte[] nesApu1Clip(int mode, int headLen, int... pre) throws Exception {
		NESApu apu = new NESApu1(null, mode);
		writeNotes(apu, 1);
		for (int f = 0; f < 15; f++) apu.apu_emulate_frame();
		byte[] b = clip(1);
		int[] notes = {0x00, 0xFF, 0xE2, 46, 0x00, 24, 0x04, 0xFC, 0x00, 0xFF, 0xE2, 0x40 | 46, 0x00, 0x40 | 55, 0x04, 0xFD};
		int[] frame = new int[pre.length + 16];
		System.arraycopy(pre, 0, frame, 0, pre.length);
		System.arraycopy(notes, 0, frame, pre.length, 16);
		// 15 frames of equal length between the track header and the 4-byte end.
		int end = 21 + headLen + 15 * frame.length + 4;
		assertMelody(b, end);
		// The first event of each frame waits 3 ticks instead of 0.
		frame[0] = 3;
		for (int f = 0; f < 15; f++) assertBytes(b, 21 + headLen + f * frame.length, frame);
		return b;
	}

	@Test
	public void nesApu1PresetClipHasOnlyVolumesAndNotes() throws Exception {
		nesApu1Clip(NESApu1.MODE_PRESET, 8);
	}

	@Test
	public void nesApu1YamahaClipChangesProgramsEachFrame() throws Exception {
		// duty 0 -> program 0, duty 1 -> 1, triangle 3, noise 4
		nesApu1Clip(NESApu1.MODE_YAMAHA, 8, 0x00, 0xFF, 0xE0, 0x00, 0x00, 0xFF, 0xE0, 0x41,
				0x00, 0xFF, 0xE0, 0x83, 0x00, 0xFF, 0xE0, 0xC4);
	}

	@Test
	public void nesApu1CustomClipSetsThePresetsInTheTrackHeader() throws Exception {
		// instruments 24, 24, 24, 48 (0-based 23 and 47)
		byte[] b = nesApu1Clip(NESApu1.MODE_CUSTOM, 40);
		// The 32 header bytes beyond the 8 set bank and program for each of four channels.
		assertBytes(b, 29, 0x00, 0xFF, 0xE1, 0x02, 0x00, 0xFF, 0xE0, 0x17, 0x00, 0xFF, 0xE1, 0x42, 0x00, 0xFF, 0xE0, 0x57,
				0x00, 0xFF, 0xE1, 0x82, 0x00, 0xFF, 0xE0, 0x97, 0x00, 0xFF, 0xE1, 0xC2, 0x00, 0xFF, 0xE0, 0xEF);
	}

	@Test
	public void apuReadReportsRunningLengthCounters() {
		// Both implementations must agree on $4015.
		NESApu[] apus = {new NESApu1(null, 0), new NESApu_NP2(new PSGi())};
		for (int i = 0; i < apus.length; i++) {
			NESApu apu = apus[i];
			apu.apu_write(0x4015, 0x05);
			apu.apu_write(0x4003, 0x18); // length index 3: 1 frame
			apu.apu_write(0x4007, 0x08); // pulse 2 not enabled: no load
			apu.apu_write(0x400B, 0x08); // length index 1: 127 frames
			assertEquals(0x05, apu.apu_read(0x4015));
			apu.apu_emulate_frame();
			// Pulse 1's one-frame counter ran out; the triangle's 127 is still running.
			assertEquals(0x04, apu.apu_read(0x4015));
			apu.apu_write(0x4015, 0x00);
			// Disabling the channels clears their counters.
			assertEquals(0, apu.apu_read(0x4015));
		}
	}

	// 1001 samples at 16000 Hz: rounded up to 1002, 501 bytes of wave. The first sample (8000 from
	// silence) is above each encoder's first step, so its code is 7; the pad sample leaves the last
	// high nibble 0.
	@Test
	public void pcmClipsHoldTheWaveBetweenHeaderAndFooter() throws Exception {
		// Header lengths for modes 0, 1 and 2.
		int[] headLen = {153, 114, 96};
		for (int mode = 0; mode < 3; mode++) {
			PcmAudioHandler pcm = PcmAudioHandler.getPCMHandler(mode);
			pcm.setSampleRate(16000);
			for (int i = 0; i < 1001; i++) pcm.writeSample((int) (8000 * Math.cos(i * 0.3)));
			pcm.play();
			byte[] b = clip(mode + 1);
			// Two samples a byte: 1002 / 2 = 501.
			int head = headLen[mode], end = head + 501 + 4;
			assertMld(b, end);
			assertEquals(7, b[head] & 0x0F);
			assertEquals(0, b[head + 500] & 0xF0);
			assertBytes(b, head + 501, 0x00, 0xFF, 0xDF, 0x00);
			if (mode == PcmAudioHandler.MODE_N505i) {
				// Offsets and sizes of this mode's header fields.
				assertEquals("trac", new String(b, 0x66, 4));
				assertEquals(end - 0x6E, be(b, 0x6A, 4));
				assertEquals(8 + 501, be(b, 0x8F, 2));
				assertEquals(16000, be(b, head - 2, 2));
			} else if (mode == PcmAudioHandler.MODE_SH252i) {
				assertEquals(9 + 501, be(b, 0x67, 2));
				assertEquals(501, be(b, 0x70, 2));
				assertEquals(0x4D, b[0x6C]);
			} else {
				assertEquals(13 + 501, be(b, 0x4F, 4));
				assertEquals(0x10, b[0x5D]);
			}
		}
	}
}
