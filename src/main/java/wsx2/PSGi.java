/*
 * Turns per-channel tone generator settings into melody data for the DoJa audio presenters, one
 * frame at a time. Setters only store channel frequency, tone, volume, noise flag and enable
 * state. Each doFrame call appends that frame's events to an output buffer that starts with a file
 * header and a mode-specific track header. After frameBufCount frames, getMld closes the buffer
 * with an end marker and chunk lengths, and playMld hands it to an AudioPresenter. setMode must
 * load a track header before the first enabled doFrame, and a new buffer is built after each
 * flush.
 */
package wsx2;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaResource;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class PSGi
{
	public static final int MODE_PRESET = 0;
	public static final int MODE_YAMAHA = 1;
	public static final int MODE_ROHM = 2;

  /**
   * Each track is one channel, and its index becomes the top two bits (i << 6) of every event byte
   * written for it, so no more than four fit.
   */
  public static final int NUM_OF_TRACKS = 4;
  public static final int NUM_OF_TONEBANK = 16;

  /**
   * With up to 60 frames of at most 64 event bytes each (four channels of 16 bytes in preset
   * mode), frame data alone reaches 3840 bytes, so the headers and end marker must fit in the
   * remaining 256 bytes.
   */
  private static final int SIZE_OF_OUTBUF = 0x1000;

	/**
	 * These are ascending upper bounds for the 12 semitones of the reference octave. freqToNotenum
	 * picks the first entry above the shifted value, and the last entry equals PITCHRANGE_HIGHER,
	 * so the search always ends within the table.
	 */
	private static final int[] PITCH_LIST = {
		0xE1C,
    0xF00,
    0xFE6,
    0x10D6,
    0x11E7,
    0x12E6,
    0x1406,
    0x1537,
    0x167A,
    0x17D6,
    0x194A,
    0x1AD6
	};
	/**
	 * Shifted values lie in PITCHRANGE_LOWER..PITCHRANGE_HIGHER - 1, and values from here up to
	 * PITCH_LIST[0] - 1 map to semitone 0.
	 */
	private static final int PITCHRANGE_LOWER = 0xD5C;
	private static final int PITCHRANGE_HIGHER = 0x1AD6;

	private static final int MLD_NOTE_VELOCITY = 0xFC;
	private static final int MLD_NOTE_DURATION = 0x03;
	/**
	 * A note number in an event uses 6 bits, so outFrameSeq folds the -12..74 range into 0..62 by
	 * moving one octave and setting an octave-shift code.
	 */
	private static final int MLD_NOTERANGE_MAX = 62;
	private static final int MLD_NOTERANGE_MIN = 0;

	private static final int MLD_OCTSHIFT_NONE = 0;
	private static final int MLD_OCTSHIFT_UP = 1;
	private static final int MLD_OCTSHIFT_DOWN2= 2;
	private static final int MLD_OCTSHIFT_DOWN = 3;

	/**
	 * This is returned for zero or out-of-range input; being above MLD_NOTERANGE_MAX, it is folded
	 * to 63 with an upward shift.
	 */
	private static final int NOTENUM_SILENT= 75;
	private static final int NOTE_RANGE_MAX = 74;
	private static final int NOTE_RANGE_MIN = -12;

	/**
	 * The rest frame is written when no channel sounds. Its first byte is also copied over the
	 * first byte of every sounding frame, so both kinds advance by the same delta time.
	 */
	private static final byte[] MLDSEQ_NOP = {
		0x03, (byte)0xFF, (byte)0xDE, 0x00
	};
	private static final byte[] MLDSEQ_EOT = {
		0x04, (byte)0xFF, (byte)0xDF, 0x00
	};

	/**
	 * With two presenters, playMld can start a new buffer on one while the other keeps playing the
	 * previous buffer.
	 */
	private final AudioPresenter ap0 = AudioPresenter.getAudioPresenter();
	private final AudioPresenter ap1 = AudioPresenter.getAudioPresenter();
	private AudioPresenter ap = ap0;

	// MLDファイルのヘッダテンプレート
	private byte[] mldHeader;

	// トラックヘッダテンプレート(モードごとに読み込む)
	private byte[] trackHeader;

	private byte[] mldOutBuf;// 出力バッファ
	/**
	 * Next write index into mldOutBuf; in a fresh buffer it starts right after the two headers.
	 */
	private int mldOutCnt;

	/**
	 * Frames appended since the last flush; doFrame resets it to 0 after each playMld.
	 */
	private int frameCount;
	/**
	 * Frames per flush, limited to 0..60 by setFrameBufCount; 0 and 1 both flush every frame
	 * because frameCount is incremented before the comparison.
	 */
	private int frameBufCount;

	private int soundMode;

	private boolean soundEnable;

	private boolean[] chEnable = new boolean[NUM_OF_TRACKS];
	/**
	 * Tone values indexed by chTone; the low 6 bits go into the bank-select event and, in preset
	 * mode, bit 6 goes into the extra event.
	 */
	private int[] toneBank = new int[NUM_OF_TONEBANK];

	private boolean[] chNoiseMode = new boolean[NUM_OF_TRACKS];
	private int[] chFreq = new int[NUM_OF_TRACKS];
	private int[] chTone = new int[NUM_OF_TRACKS];
	private int[] chVolume = new int[NUM_OF_TRACKS];

	public PSGi()
	{
		super();
		// On an IOException the header stays an empty array, because loadLocalResouce returns zero
		// bytes.
		mldHeader = loadLocalResouce("resource:///mldheader.mld");
	}

	public void setFrameBufCount(int count)
	{
		// Out-of-range counts are ignored and the previous value is kept.
		if(count > 0x3C || count < 0) return;
		frameBufCount = count;
	}

	public void setToneBank(int bank, int tone)
	{
  	if(bank >= NUM_OF_TONEBANK || bank < 0) return;
  	toneBank[bank] = tone;
	}

	public void setMode(int mode)
	{
		// A mode change only affects buffers started afterwards, because outFrameSeq copies
		// trackHeader only when it allocates a new buffer; an unknown mode leaves both mode and
		// header unchanged.
		switch(mode)
		{
		case MODE_PRESET:
			trackHeader = loadLocalResouce("resource:///trackheader_preset.mld");
			break;
		case MODE_YAMAHA:
			trackHeader = loadLocalResouce("resource:///trackheader_n.mld");
			break;
		case MODE_ROHM:
			trackHeader = loadLocalResouce("resource:///trackheader_p.mld");
			break;
		default:
			return;
		}
		soundMode = mode;
	}

	public void setSoundEnable(boolean enable)
	{
		soundEnable = enable;
	}

	public void setMasterVolume(int vol)
  {
      // Values outside 0..100 are ignored, and both presenters get the same value so the level
      // holds as playMld alternates between them.
      if(vol > 100 | vol < 0) return;
      ap0.setAttribute(4/* 音量 */, vol);
      ap1.setAttribute(4/* 音量 */, vol);
  }

	public void setChEnable(int ch, boolean enable)
	{
		if(ch >= chEnable.length | ch < 0) return;
		chEnable[ch] = enable;
	}

	public void setChVolume(int ch, int vol)
	{
		if(ch >= NUM_OF_TRACKS | ch < 0) return;
		chVolume[ch] = vol;
	}

	public void setChFreq(int ch, int freq)
	{
		if(ch >= NUM_OF_TRACKS | ch < 0) return;
  	chFreq[ch] = freq;
	}

  public void setChTone(int ch, int bank)
	{
  	if(ch >= NUM_OF_TRACKS | ch < 0) return;
		// outFrameSeq uses this value unchecked as an index into toneBank, so it must be 0..15.
		chTone[ch] = bank;
	}

  public void setChNoiseMode(int ch, boolean flag)
	{
  	if(ch >= NUM_OF_TRACKS | ch < 0) return;
		chNoiseMode[ch] = flag;
	}

	public void doFrame()
	{
		// While sound is disabled no events are buffered, not even rests, so frameCount also
		// stands still.
		if(!soundEnable) return;


		outFrameSeq();
		frameCount++;
		if(frameCount >= frameBufCount)
		{
			playMld(getMld());
			frameCount = 0;
		}
	}

	private void playMld(byte[] mld)
	{
		// ROHMモード以外ではプレゼンタを交互に切り替える
		if(soundMode != MODE_ROHM)
		{
		// Outside ROHM mode, the presenter chosen here is the one that played two flushes ago, and
		// the one holding the previous buffer is left playing.
		if(ap == ap0) ap = ap1;
		else ap = ap0;
		}
		MediaSound mso = MediaManager.getSound(mld);
		try
		{
		// Failures in use or stop are swallowed, so the new sound is still attached and played.
		mso.use();
    ap.stop();
		}
		catch(Exception e){}
		// The old resource is disposed only after setSound has replaced it on the presenter.
		MediaResource old = ap.getMediaResource();
		ap.setSound(mso);
		if(old != null) old.dispose();
		ap.play();
	}

	// 終端を付け、チャンク長を書き込んでバッファを返す
	private byte[] getMld()
	{
		for(int i = 0; i < MLDSEQ_EOT.length; i++)
    {
      mldOutBuf[mldOutCnt++] = MLDSEQ_EOT[i];
    }
	  // The track length excludes the track header's first 8 bytes, which end with the length
	  // field at mldHeader.length + 4. For example, a 20-byte file header and mldOutCnt 100 give
	  // tracksize 72 and a file length of 92, both written big-endian.
	  int tracksize = mldOutCnt - mldHeader.length - 8;// トラック長
	  mldOutBuf[mldHeader.length+0+4] = (byte)(tracksize >> (3*8));
	  mldOutBuf[mldHeader.length+1+4] = (byte)(tracksize >> (2*8));
	  mldOutBuf[mldHeader.length+2+4] = (byte)(tracksize >> (1*8));
	  mldOutBuf[mldHeader.length+3+4] = (byte)(tracksize >> (0*8));
	  // ファイル全体のチャンク長
	  mldOutBuf[4] = (byte)((mldOutCnt-8) >> (3*8));
	  mldOutBuf[5] = (byte)((mldOutCnt-8) >> (2*8));
	  mldOutBuf[6] = (byte)((mldOutCnt-8) >> (1*8));
	  mldOutBuf[7] = (byte)((mldOutCnt-8) >> (0*8));
	  // The caller now owns the array, and clearing the field makes the next outFrameSeq build a
	  // new buffer.
	  byte[] ret = mldOutBuf;
	  mldOutBuf = null;
    return ret;
  }

	private void outFrameSeq()
  {
    int datasize = 0;
    int[] chNoteNum = new int[4];
    int[] chOctShift = new int[4];
    boolean[] chOutput = new boolean[4];

    if(mldOutBuf == null)
    {
    	mldOutBuf = new byte[SIZE_OF_OUTBUF];
    	System.arraycopy(mldHeader, 0, mldOutBuf, 0, mldHeader.length);
    	System.arraycopy(trackHeader, 0, mldOutBuf, mldHeader.length, trackHeader.length);
    	mldOutCnt = mldHeader.length + trackHeader.length;
    }

    // チャンネルごとのデータサイズを集計
    for(int i = 0; i < NUM_OF_TRACKS; i++)
    {
      // A disabled or silent channel writes nothing; in preset mode a channel takes 16 bytes (four
      // 4-byte events), in the other modes 12.
      if(!chEnable[i] || chVolume[i] <= 0) continue;
      if(soundMode == MODE_PRESET) datasize += 0x10;
      else datasize += 0x0C;
      chOutput[i] = true;
    }
    if(datasize == 0)
    {
      // NOP(休符)だけのフレームである
      for(int i = 0; i < MLDSEQ_NOP.length; i++)
      {
        mldOutBuf[mldOutCnt++] = MLDSEQ_NOP[i];
      }
      return;
    }

    // ノート番号とオクターブシフトの決定
    for(int i = 0; i < NUM_OF_TRACKS; i++)
    {
      if(!chOutput[i]) continue;
      // ノイズモードでは周波数値をそのままノート番号として扱う
      if(chNoiseMode[i])
      {
        if(chFreq[i] > NOTE_RANGE_MAX | chFreq[i] < NOTE_RANGE_MIN) chNoteNum[i] = NOTENUM_SILENT;// 範囲外値の指定は無音扱いとする
        else chNoteNum[i] = chFreq[i];
      }
      else
      {
        chNoteNum[i] = freqToNotenum(chFreq[i]);
      }

      // Folding gives 0..62 for the valid range: -12..-1 become 0..11 with a downward shift, and
      // 63..74 become 51..62 with an upward shift. For example, 70 is sent as 58 with
      // MLD_OCTSHIFT_UP, and the silent 75 becomes 63.
      if(chNoteNum[i] < MLD_NOTERANGE_MIN)
      {
        chNoteNum[i] += 12;
        chOctShift[i] = MLD_OCTSHIFT_DOWN;
      }
      else if(chNoteNum[i] > MLD_NOTERANGE_MAX)
      {
        chNoteNum[i] -= 12;
        chOctShift[i] = MLD_OCTSHIFT_UP;
      }
      else
      {
        chOctShift[i] = MLD_OCTSHIFT_NONE;
      }
    }

    int chCode;
    for(int i = 0; i < NUM_OF_TRACKS; i++)
    {
    	// The channel index sits in the top two bits of each event's data byte, leaving six bits
    	// for the value.
    	chCode = (i << 6);
      if(!chOutput[i])
      {
      	continue;
      }

      if(soundMode == MODE_PRESET)
      {
        mldOutBuf[mldOutCnt++] = 0x00;//DeltaTime
        mldOutBuf[mldOutCnt++] = (byte)0xFF;//Tag
        mldOutBuf[mldOutCnt++] = (byte)0xE1;//Tcmd
        // Preset mode adds an event that carries flag value 2 and bit 6 of the tone value.
        mldOutBuf[mldOutCnt++] = (byte)
        		(chCode | 2 | ((toneBank[chTone[i]] >> 6) & 1));
      }

      // バンク選択
      mldOutBuf[mldOutCnt++] = 0x00;
      mldOutBuf[mldOutCnt++] = (byte)0xFF;//Tag
      mldOutBuf[mldOutCnt++] = (byte)0xE0;//Tcmd
      mldOutBuf[mldOutCnt++] = (byte)(chCode | (toneBank[chTone[i]] & 0x3F));

      // 音量の指定
      mldOutBuf[mldOutCnt++] = 0x00;
      mldOutBuf[mldOutCnt++] = (byte)0xFF;//Tag
      mldOutBuf[mldOutCnt++] = (byte)0xE2;//Tcmd
      // Only the low 6 bits of the volume are sent, so 0..63 is the usable range.
      mldOutBuf[mldOutCnt++] = (byte)(chCode | (chVolume[i] & 0x3F));

      // ノート
      mldOutBuf[mldOutCnt++] = 0x00;//DeltaTime
      mldOutBuf[mldOutCnt++] = (byte)(chCode | (chNoteNum[i] & 0x3F));//Ch, NoteNumber

      mldOutBuf[mldOutCnt++] = 0x04;

      // The velocity keeps its top 6 bits, and the low 2 bits carry the octave-shift code.
      mldOutBuf[mldOutCnt++] = (byte)
      	((MLD_NOTE_VELOCITY & 0xFC)
      	| (chOctShift[i] & 3));
    }

    // このフレームの先頭イベントのデルタタイムを設定
    mldOutBuf[mldOutCnt - datasize] = MLDSEQ_NOP[0];
  }


	/**
	 * The value is doubled or halved until it lies in PITCHRANGE_LOWER..PITCHRANGE_HIGHER - 1,
	 * and each step moves the result by one octave. For example, 0x1000 is first below PITCH_LIST[3]
	 * and gives 63, while 0x800 doubles once to 0x1000 and gives 3 + 48 = 51. Zero gives
	 * NOTENUM_SILENT.
	 */
	private int freqToNotenum(int freq)
	{
  	int noteNum = 0;
  	int steps = 0;
  	if(freq == 0) return NOTENUM_SILENT;

  	// 基準オクターブの範囲に収まるまで周波数をシフト
  	if(freq < PITCHRANGE_LOWER)
  	{
  		while(freq < PITCHRANGE_LOWER)
  		{
  			freq = freq * 2;
  			steps++;
  		}
  	}
  	else if(freq >= PITCHRANGE_HIGHER)
  	{
  		while(freq >= PITCHRANGE_HIGHER)
  		{
  			freq = freq / 2;
  			steps--;
  		}
  	}

  	for(int i = 0; i < 12; i++)
  	{
  		if(freq < PITCH_LIST[i])
  		{
  			// After shifting, freq is below PITCH_LIST[11], so a match is always found. Each
  			// doubling lowers the result by 12; for example, 1 doubles twelve times to 0x1000 and
  			// gives 3 + 12*(5 - 12) = -81, which then becomes silent.
  			noteNum = i + (12*(5 - steps));
  			break;
  		}
  	}
  	if(noteNum < NOTE_RANGE_MIN || noteNum > NOTE_RANGE_MAX)
  	{
  	  noteNum = NOTENUM_SILENT;// 範囲外値の指定は無音扱いとする
  	}
  	return noteNum;
	}

	/**
	 * A single read call fills a 2048-byte buffer, and the method returns a copy sized to the
	 * count read; an IOException yields an empty array.
	 */
	private byte[] loadLocalResouce(String location)
  {
      int datasize = 0;
      byte buf[] = new byte[2048];
      try
      {
      InputStream is = Connector.openDataInputStream(location);
      try
      {
      datasize = is.read(buf);
      }
      finally
      {
      is.close();
      }
      }
      catch(IOException e)
      {
      	System.out.println("loadLocalResouce:" + e.toString());
      }
      byte[] data = new byte[datasize];
      System.arraycopy(buf, 0, data, 0, data.length);
      return data;
  }

}
