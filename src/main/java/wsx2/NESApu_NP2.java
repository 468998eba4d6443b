/*
 * Emulates the four NES APU channels (two pulse, triangle, noise) by turning register writes into
 * state and, once per frame, into PSG channel frequency, tone bank and volume settings. apu_write
 * stores bit fields from writes to $4000–$4015. apu_emulate_frame runs doFrame, which steps the
 * sweep, length, envelope and linear counters, pushes the results to the PSGi and then calls its
 * doFrame. apu_read returns which length counters are still running. The enable bits from $4015
 * decide whether later $4003/$4007/$400B/$400F writes load a length counter, so a channel must be
 * enabled before those writes for a note to sound.
 */
package wsx2;

// NES APU emulated on top of a PSG sound source.
public class NESApu_NP2 implements NESApu {

	/**
	 * Sets the triangle tone bank once and puts the noise channel in noise mode; the pulse tone
	 * banks are instead set every frame from the duty cycle.
	 */
	public NESApu_NP2(PSGi psgi) {
		this.psgi = psgi;
		this.psgi.setChTone(CH_TWG, TWG_BANKNUM);
		this.psgi.setChTone(CH_NWG, NWG_BANKNUM[nwg_deviderClockIndex]);
		this.psgi.setChNoiseMode(CH_NWG, true);
	}

	// PSG channels used
	private static final int CH_PWG1 = 0;
	private static final int CH_PWG2 = 1;
	private static final int CH_TWG = 2;
	private static final int CH_NWG = 3;

	private static final int BITFLAG_SET = 1;
	private static final int BITFLAG_CLEAR = 0;

	/**
	 * Pulse frequency sent to the PSG is this value divided by divider+1, e.g. divider 253 gives
	 * 111875/254 = 440; the triangle base is half of it, so the same divider gives 55938/254 =
	 * 220.
	 */
	private static final int PWG_BASEFREQ = 111875; // Hz, Pulse waveform
														// base frequency.
	private static final int TWG_BASEFREQ = 55938; // Hz, Triangle waveform
													// base frequency.

	private static final int PWG_BANKNUM[] = {
			0, // Pulse waveform bank number.
			1, 2, 1, };
	/**
	 * PWG_BANKNUM above is indexed by the 2-bit duty field, so its four entries cover duty values
	 * 0–3.
	 */
	private static final int TWG_BANKNUM = 3; // Triangle waveform
														// bank number.
	private static final int NWG_BANKNUM[] = { 4, 4, };

	/**
	 * Indexed by a pulse DAC level 0–15, which is either the envelope counter or the constant
	 * volume.
	 */
	private static final int PWG_VOL[] = {
			// Pulse waveform volume table.
			0, 7, 10, 14, 19, 22, 25, 28, 32, 34, 36, 38, 40, 42, 44, 46,
	};

	/**
	 * Indexed by the triangle DAC level, which doFrame sets only to 0 or 1.
	 */
	private static final int TWG_VOL[] = {
			// Triangle waveform volume (Length Counter !=0).
			0, 40, };

	/**
	 * Indexed by the noise DAC level 0–15, like PWG_VOL.
	 */
	private static final int NWG_VOL[] = {
			// Noise waveform volume table.
			0, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33,
	};

	/**
	 * Indexed by the 4-bit noise period field from $400E; the entry is passed straight to
	 * setChFreq for the noise channel.
	 */
	private static final int NWG_NOTENUMTABLE[] = { 3, 8, 12, 17, 20, 24, 29,
			34, 34, 34, 34, 34, 34, 34, 34, 34, };

	/**
	 * Indexed by the 5-bit field (data>>3)&31 of $4003/$4007/$400B/$400F, e.g. data 0x08 gives
	 * index 1 and a count of 127 frames, counted down once per doFrame.
	 */
	private static final int lengthCounterValueTable[] = { 5, 127, 10, 1, 20,
			2, 40, 3, 80, 4, 30, 5, 7, 6, 14, 7, 6, 8, 12, 9, 24, 10, 48, 11,
			96, 12, 36, 13, 8, 14, 16, 15, };

	// Register values
	private int pwg1_dutyCycle;
	/**
	 * Also acts as the envelope loop flag: when set, the length counter stops counting down and
	 * the envelope wraps from 0 back to 15.
	 */
	private int pwg1_disableLengthCounter;
	private int pwg1_disableEnvelope;
	private int pwg1_envelopeCycle;
	private int pwg1_enableSweep;
	private int pwg1_sweepCycle;
	private int pwg1_sweepModeNegative;
	private int pwg1_sweepShiftval;
	/**
	 * 11-bit period built from $4002 (low 8 bits) and $4003 (high 3 bits); each sweep step clamps
	 * it to 8..2047.
	 */
	private int pwg1_deviderClock;
	private int pwg1_lengthCounterIndex;

	private int pwg2_dutyCycle;
	private int pwg2_disableLengthCounter;
	private int pwg2_disableEnvelope;
	private int pwg2_envelopeCycle;
	private int pwg2_enableSweep;
	private int pwg2_sweepCycle;
	private int pwg2_sweepModeNegative;
	private int pwg2_sweepShiftval;
	private int pwg2_deviderClock;
	private int pwg2_lengthCounterIndex;

	private int twg_disableLengthCounter;
	private int twg_valueOfLinearCounter;
	private int twg_deviderClock;
	private int twg_lengthCounterIndex;

	private int nwg_disableLengthCounter;
	private int nwg_disableEnvelope;
	private int nwg_envelopeCycle;
	private int nwg_generationMode;
	private int nwg_deviderClockIndex;
	private int nwg_lengthCounterIndex;

	/**
	 * Enable bits from $4015; clearing one zeroes that channel's length counter, and a set bit is
	 * needed for the next length write to load it.
	 */
	private int pwg1_enable;
	private int pwg2_enable;
	private int twg_enable;
	private int nwg_enable;

	// Internal Param
	private int pwg1_lengthCounter;
	private int pwg1_envelopeTimer;
	private int pwg1_envelopeCounter;
	private int pwg1_sweepTimer;

	private int pwg2_lengthCounter;
	private int pwg2_envelopeTimer;
	private int pwg2_envelopeCounter;
	private int pwg2_sweepTimer;

	private int twg_lengthCounter;
	private int twg_linearCounter;
	/**
	 * Reload flag: set by a $400B write, it makes doFrame reload the linear counter each frame
	 * until a frame runs with the control bit clear.
	 */
	private int twg_disableLinearCounter;

	private int nwg_lengthCounter;
	private int nwg_envelopeTimer;
	private int nwg_envelopeCounter;

	/**
	 * DAC levels chosen by doFrame each frame and used as indexes into the volume tables.
	 */
	private int pwg1_dacOutput;
	private int pwg2_dacOutput;
	private int twg_dacOutput;
	private int nwg_dacOutput;

	private PSGi psgi;

	// Advances the APU by one frame and updates the PSG channels.
	void doFrame() {

		// Pulse(1) sweep Emulation
		if (pwg1_enableSweep == BITFLAG_SET && pwg1_sweepShiftval > 0
				&& pwg1_lengthCounter > 0) {
			// The timer gains 2 per frame and each sweepCycle+1 units apply one shift step, so
			// sweepCycle 3 steps every 2 frames and sweepCycle 0 steps twice per frame.
			pwg1_sweepTimer += 2;
			while (pwg1_sweepTimer / (pwg1_sweepCycle + 1) > 0) {
				if (pwg1_sweepModeNegative == BITFLAG_SET) {
					// Shifting the period by sweepShiftval changes it by a fraction of itself,
					// e.g. 400 with shift 2 moves by 100, to 300 here or to 500 below.
					pwg1_deviderClock -= pwg1_deviderClock >> pwg1_sweepShiftval;
				} else {
					pwg1_deviderClock += pwg1_deviderClock >> pwg1_sweepShiftval;
				}
				pwg1_sweepTimer -= pwg1_sweepCycle + 1;

				// Pinning the period at either bound and zeroing the length counter mutes the
				// channel, which also stops further sweeps because the guard needs a nonzero
				// length counter.
				if (pwg1_deviderClock <= 8) {
					pwg1_deviderClock = 8;
					pwg1_lengthCounter = 0;
				}
				if (pwg1_deviderClock >= 2047) {
					pwg1_deviderClock = 2047;
					pwg1_lengthCounter = 0;
				}
			}

		} // Pulse(1) sweep Emulation End.

		// Pulse(2) sweep Emulation
		if (pwg2_enableSweep == BITFLAG_SET && pwg2_sweepShiftval > 0
				&& pwg2_lengthCounter > 0) {
			// Same sweep stepping as pulse 1, using the second pulse channel's fields.
			pwg2_sweepTimer += 2;
			while (pwg2_sweepTimer / (pwg2_sweepCycle + 1) > 0) {
				if (pwg2_sweepModeNegative == BITFLAG_SET) {
					pwg2_deviderClock -= (pwg2_deviderClock >> pwg2_sweepShiftval) - 1;
				} else {
					pwg2_deviderClock += pwg2_deviderClock >> pwg2_sweepShiftval;
				}
				pwg2_sweepTimer -= pwg2_sweepCycle + 1;

				if (pwg2_deviderClock <= 8) {
					pwg2_deviderClock = 8;
					pwg2_lengthCounter = 0;
				}
				if (pwg2_deviderClock >= 2047) {
					pwg2_deviderClock = 2047;
					pwg2_lengthCounter = 0;
				}
			}

		} // Pulse(2) sweep Emulation End.

		// Pulse(1) Emulation
		if (pwg1_disableLengthCounter == BITFLAG_CLEAR && pwg1_lengthCounter > 0) {
			// Runs after the sweep, so a sweep that zeroed the counter silences the channel in
			// this same frame.
			pwg1_lengthCounter--;
		}
		if (pwg1_lengthCounter == 0) {
			pwg1_dacOutput = 0;
		} else if (pwg1_disableEnvelope != BITFLAG_SET) {
			// The envelope timer gains 4 per frame and the counter drops once per envelopeCycle+1
			// units, e.g. cycle 7 drops it every 2 frames and cycle 0 drops it 4 times per frame.
			pwg1_envelopeTimer += 4;
			while (pwg1_envelopeTimer / (pwg1_envelopeCycle + 1) > 0) {
				pwg1_envelopeCounter--;
				// Below zero the envelope loops back to 15 if the loop flag is set; otherwise it
				// holds at 0.
				if (pwg1_envelopeCounter < 0) {
					if (pwg1_disableLengthCounter == BITFLAG_SET) {
						pwg1_envelopeCounter = 15;
					} else {
						pwg1_envelopeCounter = 0;
					}
				}
				pwg1_envelopeTimer -= pwg1_envelopeCycle + 1;
			}
			pwg1_dacOutput = pwg1_envelopeCounter;
		} else {
			// With the envelope disabled, the 4-bit cycle field serves directly as a constant
			// volume 0–15.
			pwg1_dacOutput = pwg1_envelopeCycle;
		} // Pulse(1) Emulation End.

		// Pulse(2) Emulation
		if (pwg2_disableLengthCounter == BITFLAG_CLEAR && pwg2_lengthCounter > 0) {
			pwg2_lengthCounter--;
		}
		if (pwg2_lengthCounter == 0) {
			pwg2_dacOutput = 0;
		} else if (pwg2_disableEnvelope != BITFLAG_SET) {
			pwg2_envelopeTimer += 4;
			while (pwg2_envelopeTimer / (pwg2_envelopeCycle + 1) > 0) {
				pwg2_envelopeCounter--;
				if (pwg2_envelopeCounter < 0) {
					if (pwg2_disableLengthCounter == BITFLAG_SET) {
						pwg2_envelopeCounter = 15;
					} else {
						pwg2_envelopeCounter = 0;
					}
				}
				pwg2_envelopeTimer -= pwg2_envelopeCycle + 1;
			}
			pwg2_dacOutput = pwg2_envelopeCounter;
		} else {
			pwg2_dacOutput = pwg2_envelopeCycle;
		} // Pulse(2) Emulation End.

		// Triangle Emulation
		if (twg_disableLinearCounter == BITFLAG_SET) {
			// While the reload flag is set, the 7-bit linear value is turned into frames by
			// dividing by 4 and rounding up, e.g. 10 gives 3.
			twg_linearCounter = (twg_valueOfLinearCounter + 3) / 4;
		} else if (twg_linearCounter > 0) {
			twg_linearCounter--;
		}
		// Because the reload flag is cleared only here, a set control bit (bit 7 of $4008) keeps
		// reloading the linear counter and freezes the length counter, which holds the note.
		if (twg_disableLengthCounter == BITFLAG_CLEAR) {
			if (twg_lengthCounter > 0) {
				twg_lengthCounter--;
			}
			twg_disableLinearCounter = BITFLAG_CLEAR;
		}
		// The triangle has no volume control; it sounds at the single nonzero TWG_VOL level only
		// while both counters are nonzero.
		if (twg_lengthCounter > 0 && twg_linearCounter > 0) {
			twg_dacOutput = 1;
		} else {
			twg_dacOutput = 0;
		} // Triangle Emulation End.

		// Noise Emulation
		if (nwg_disableLengthCounter == BITFLAG_CLEAR && nwg_lengthCounter > 0) {
			nwg_lengthCounter--;
		}
		if (nwg_lengthCounter == 0) {
			nwg_dacOutput = 0;
		} else if (nwg_disableEnvelope != BITFLAG_SET) {
			nwg_envelopeTimer += 4;
			while (nwg_envelopeTimer / (nwg_envelopeCycle + 1) > 0) {
				nwg_envelopeCounter--;
				if (nwg_envelopeCounter < 0) {
					if (nwg_disableLengthCounter == BITFLAG_SET) {
						nwg_envelopeCounter = 15;
					} else {
						nwg_envelopeCounter = 0;
					}
				}
				nwg_envelopeTimer -= nwg_envelopeCycle + 1;
			}
			nwg_dacOutput = nwg_envelopeCounter;
		} else {
			nwg_dacOutput = nwg_envelopeCycle;
		} // Noise Emulation End.

		// Change Channel Parameter.
		psgi.setChFreq(CH_PWG1, PWG_BASEFREQ / (pwg1_deviderClock + 1));
		psgi.setChFreq(CH_PWG2, PWG_BASEFREQ / (pwg2_deviderClock + 1));
		psgi.setChFreq(CH_TWG, TWG_BASEFREQ / (twg_deviderClock + 1));
		psgi.setChFreq(CH_NWG, NWG_NOTENUMTABLE[nwg_deviderClockIndex]);
		psgi.setChTone(CH_PWG1, PWG_BANKNUM[pwg1_dutyCycle]);
		psgi.setChTone(CH_PWG2, PWG_BANKNUM[pwg2_dutyCycle]);
		psgi.setChVolume(CH_PWG1, PWG_VOL[pwg1_dacOutput]);
		psgi.setChVolume(CH_PWG2, PWG_VOL[pwg2_dacOutput]);
		psgi.setChVolume(CH_TWG, TWG_VOL[twg_dacOutput]);
		psgi.setChVolume(CH_NWG, NWG_VOL[nwg_dacOutput]);
		// Called last so that the PSG renders with this frame's settings.
		psgi.doFrame();
	}

	/**
	 * Decodes one register write into bit fields; addresses without a case, such as $4009, $400D
	 * and $4010–$4014, are ignored.
	 */
	void writeReg(int addr, int data) {
		switch (addr) {
		case 0x4000: // APU Register
			// $4000 : Pulse(1)
			pwg1_dutyCycle = (data >> 6) & 3;
			pwg1_disableLengthCounter = (data >> 5) & 1;
			pwg1_disableEnvelope = (data >> 4) & 1;
			pwg1_envelopeCycle = data & 15;
			break;
		case 0x4001:
			// $4001 : Pulse(1)
			pwg1_enableSweep = (data >> 7) & 1;
			pwg1_sweepCycle = (data >> 4) & 7;
			pwg1_sweepModeNegative = (data >> 3) & 1;
			pwg1_sweepShiftval = data & 7;
			break;
		case 0x4002:
			// $4002 : Pulse(1)
			pwg1_deviderClock = (pwg1_deviderClock & ~255) | (data & 255);
			break;
		case 0x4003:
			// $4003 : Pulse(1)
			pwg1_lengthCounterIndex = (data >> 3) & 31;
			// E.g. $4002 = 0xFD followed by $4003 = 0x08 gives period 253 and length index 1; this
			// write also restarts the sweep and the envelope, with the envelope starting at full
			// level 15.
			pwg1_deviderClock = ((data & 7) << 8)
					| (pwg1_deviderClock & 255);
			pwg1_sweepTimer = 0;
			pwg1_envelopeTimer = 0;
			pwg1_envelopeCounter = 15;
			if (pwg1_enable == BITFLAG_SET) {
				pwg1_lengthCounter = lengthCounterValueTable[pwg1_lengthCounterIndex];
			}
			break;
		case 0x4004:
			// $4004 : Pulse(2)
			pwg2_dutyCycle = (data >> 6) & 3;
			pwg2_disableLengthCounter = (data >> 5) & 1;
			pwg2_disableEnvelope = (data >> 4) & 1;
			pwg2_envelopeCycle = data & 15;
			break;
		case 0x4005:
			// $4005 : Pulse(2)
			pwg2_enableSweep = (data >> 7) & 1;
			pwg2_sweepCycle = (data >> 4) & 7;
			pwg2_sweepModeNegative = (data >> 3) & 1;
			pwg2_sweepShiftval = data & 7;
			break;
		case 0x4006:
			// $4006 : Pulse(2)
			pwg2_deviderClock = (pwg2_deviderClock & ~255) | (data & 255);
			break;
		case 0x4007:
			// $4007 : Pulse(2)
			pwg2_lengthCounterIndex = (data >> 3) & 31;
			pwg2_deviderClock = ((data & 7) << 8)
					| (pwg2_deviderClock & 255);
			pwg2_sweepTimer = 0;
			pwg2_envelopeTimer = 0;
			pwg2_envelopeCounter = 15;
			if (pwg2_enable == BITFLAG_SET) {
				pwg2_lengthCounter = lengthCounterValueTable[pwg2_lengthCounterIndex];
			}
			break;
		case 0x4008:
			// $4008 : Triangle
			twg_disableLengthCounter = (data >> 7) & 1;
			twg_valueOfLinearCounter = data & 127;
			break;
		case 0x400A:
			// $400A : Triangle
			twg_deviderClock = (twg_deviderClock & ~255) | (data & 255);
			break;
		case 0x400B:
			// $400B : Triangle
			twg_lengthCounterIndex = (data >> 3) & 31;
			twg_deviderClock = ((data & 7) << 8)
					| (twg_deviderClock & 255);
			// Arms the linear counter reload that doFrame handles.
			twg_disableLinearCounter = BITFLAG_SET;
			if (twg_enable == BITFLAG_SET) {
				twg_lengthCounter = lengthCounterValueTable[twg_lengthCounterIndex];
			}
			break;
		case 0x400C:
			// $400C : Noise
			nwg_disableLengthCounter = (data >> 5) & 1;
			nwg_disableEnvelope = (data >> 4) & 1;
			nwg_envelopeCycle = data & 15;
			break;
		case 0x400E:
			// $400E : Noise
			nwg_generationMode = (data >> 7) & 1;
			nwg_deviderClockIndex = data & 15;
			break;
		case 0x400F:
			// $400F : Noise
			nwg_lengthCounterIndex = (data >> 3) & 31;
			nwg_envelopeTimer = 0;
			nwg_envelopeCounter = 15;
			if (nwg_enable == BITFLAG_SET) {
				nwg_lengthCounter = lengthCounterValueTable[nwg_lengthCounterIndex];
			}
			break;
		// Bit 0 is pulse 1, bit 1 pulse 2, bit 2 triangle and bit 3 noise.
		case 0x4015: // APU sound status
			pwg1_enable = data & 1;
			pwg2_enable = (data >> 1) & 1;
			twg_enable = (data >> 2) & 1;
			nwg_enable = (data >> 3) & 1;
			if (pwg1_enable == BITFLAG_CLEAR) {
				pwg1_lengthCounter = 0;
			}
			if (pwg2_enable == BITFLAG_CLEAR) {
				pwg2_lengthCounter = 0;
			}
			if (twg_enable == BITFLAG_CLEAR) {
				twg_lengthCounter = 0;
			}
			if (nwg_enable == BITFLAG_CLEAR) {
				nwg_lengthCounter = 0;
			}
			break;
		default:
			break;
		} // End writeReg
	}

	/**
	 * Reports, in the same bit order as $4015, which channels still have a nonzero length counter,
	 * e.g. only triangle and pulse 1 running gives 4 + 1 = 5.
	 */
	int readReg() {
		int ret = 0;
		if (nwg_lengthCounter != 0) {
			ret += 8;
		}
		if (twg_lengthCounter != 0) {
			ret += 4;
		}
		if (pwg2_lengthCounter != 0) {
			ret += 2;
		}
		if (pwg1_lengthCounter != 0) {
			ret++;
		}
		return ret;
	}

	/**
	 * Writes 0 to every address from $4000 to $4015, ending with $4015, so all channels end up
	 * disabled with their length counters cleared.
	 */
	void init() {
		for (int i = 0x4000; i <= 0x4015; i++)
			this.writeReg(i, 0);
	}

	public void apu_reset() {
		init();
	}

	/**
	 * The address is not used; every read returns the channel status from readReg.
	 */
	public int apu_read(int address) {
		return readReg();
	}

	public void apu_write(int address, int value) {
		writeReg(address, value);
	}

	@Override
	public void apu_emulate_frame() {
		doFrame();
	}
	
	public void apu_setting(){
		
	}

	@Override
	public void apu_enable(boolean val) {
		// Passed straight to the PSGi.
		psgi.setSoundEnable(val);
	}

	@Override
	public void apu_setvol(int val) {
		// Passed straight to the PSGi as its master volume.
		psgi.setMasterVolume(val);
	}

	@Override
	public void apu_setmode(int val) {
		// Passed straight to the PSGi.
		psgi.setMode(val);
	}

	

}
