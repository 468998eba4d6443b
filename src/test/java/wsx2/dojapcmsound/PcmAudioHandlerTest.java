package wsx2.dojapcmsound;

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
}
