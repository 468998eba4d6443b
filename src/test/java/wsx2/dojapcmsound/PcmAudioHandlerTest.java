/*
 * Checks PcmAudioHandler: successive play() calls swap ap between ap2 and ap1, and a long SH252i
 * recording keeps its header lengths consistent.
 */
package wsx2.dojapcmsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PcmAudioHandlerTest {
	@Test
	public void playsAlternateTheTwoPresenters() {
		PcmAudioHandler pcm = PcmAudioHandler.getPCMHandler(PcmAudioHandler.MODE_N505i);
		pcm.writeSample(100);
		pcm.play();
		assertSame(pcm.ap2, pcm.ap);
		pcm.writeSample(100);
		pcm.play();
		assertSame(pcm.ap1, pcm.ap);
	}

	// The longest recording the SH252i keeps still fits its two-byte lengths: the event's is the wave's + 9.
	@Test
	public void sh252iLongestRecordingKeepsItsLengths() {
		PcmAudioHandler pcm = PcmAudioHandler.getPCMHandler(PcmAudioHandler.MODE_SH252i);
		for (int i = 0; i < 140000; i++) pcm.writeSample(0);
		byte[] b = pcm.getMld();
		// Each length is read big-endian, high byte first; the & 0xFF masks stop Java's signed
		// bytes from spreading their sign into the int.
		assertEquals(((b[0x70] & 0xFF) << 8 | b[0x71] & 0xFF) + 9, (b[0x67] & 0xFF) << 8 | b[0x68] & 0xFF);
	}
}
