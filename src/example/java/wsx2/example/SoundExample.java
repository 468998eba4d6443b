package wsx2.example;

import com.nttdocomo.ui.IApplication;

import wsx2.NESApu;
import wsx2.NESApu1;
import wsx2.NESApu_NP2;
import wsx2.PSGi;
import wsx2.dojapcmsound.PcmAudioHandler;

/**
 * Plays three notes through NESApu_NP2 and through NESApu1 in each of its modes (0..3), then a
 * one-second 440 Hz sine through each PcmAudioHandler mode, and ends.
 */
public class SoundExample extends IApplication
{
	// $4002/$4003 periods of C4, E4 and G4
	private static final int[] PERIODS = {0x1AB, 0x152, 0x11C};

	public void start()
	{
		PSGi psgi = new PSGi();
		psgi.setMode(PSGi.MODE_PRESET);
		psgi.setFrameBufCount(15);
		for(int ch = 0; ch < PSGi.NUM_OF_TRACKS; ch++) psgi.setChEnable(ch, true);
		for(int bank = 0; bank < 4; bank++) psgi.setToneBank(bank, 23);
		psgi.setToneBank(4, 47);
		psgi.setSoundEnable(true);
		NESApu np2 = new NESApu_NP2(psgi);
		np2.apu_reset();
		playNotes(np2);

		for(int mode = 0; mode < 4; mode++)
		{
			playNotes(new NESApu1(psgi, mode));
		}

		// Every int from MODE_N505i to MODE_SA702i inclusive is played in turn.
		for(int mode = PcmAudioHandler.MODE_N505i; mode <= PcmAudioHandler.MODE_SA702i; mode++)
		{
			PcmAudioHandler pcm = PcmAudioHandler.getPCMHandler(mode);
			// getSampleRate() samples make one second; at 8000 Hz that is 8000 samples holding 440
			// cycles.
			for(int i = 0; i < pcm.getSampleRate(); i++)
			{
				// A peak of 16000 stays inside the signed 16-bit range of ±32767.
				pcm.writeSample((int)(16000 * Math.sin(2 * Math.PI * 440 * i / pcm.getSampleRate())));
			}
			pcm.play();
		}
		terminate();
	}

	// Pulse 1 plays each note and the triangle an octave below; 15 frames make one clip.
	private void playNotes(NESApu apu)
	{
		// Bit 0 enables pulse 1 and bit 2 the triangle; the 0x00 at the end silences every
		// channel.
		apu.apu_write(0x4015, 0x05);
		apu.apu_write(0x4000, 0xBF);	// duty 2, length counter halted, constant volume 15
		apu.apu_write(0x4008, 0xFF);	// length counter halted, linear counter 127
		for(int i = 0; i < PERIODS.length; i++)
		{
			// A period has 11 bits: the low 8 go to $4002/$400A and the top 3 to $4003/$400B, so
			// 0x1AB splits into 0xAB and 0x01.
			apu.apu_write(0x4002, PERIODS[i] & 0xFF);
			apu.apu_write(0x4003, PERIODS[i] >> 8);
			apu.apu_write(0x400A, PERIODS[i] & 0xFF);
			apu.apu_write(0x400B, PERIODS[i] >> 8);
			for(int f = 0; f < 15; f++) apu.apu_emulate_frame();
		}
		apu.apu_write(0x4015, 0x00);
	}
}
