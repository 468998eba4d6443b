/*
 * Emulates the sound unit's register set and turns each frame's channel state into MLD events.
 * apu_write decodes register writes into fields, and each apu_emulate_frame call runs operateApu
 * to advance sweep, length, envelope and linear counters. generateMldSequence then encodes a
 * volume event and a note event for every sounding, unmuted channel. After 15 frames, the buffered
 * events are wrapped with the loaded headers and handed to a presenter. Construction order
 * matters: headers and instrument numbers are loaded, the mode is chosen, and audio is enabled
 * before the reset writes run.
 */
package wsx2;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaResource;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * APU の出力を MLD データに変換して DoJa の AudioPresenter で再生するクラス
 */
public class NESApu1 implements NESApu {

    /**
     * Mode values accepted by the constructor; setMode picks the track header from them, and any
     * value other than MODE_YAMAHA, MODE_ROHM or MODE_CUSTOM falls back to MODE_PRESET.
     */
    static final int MODE_PRESET   = 0;
    static final int MODE_YAMAHA   = 1;
    static final int MODE_ROHM     = 2;
    static final int MODE_CUSTOM   = 3;

    /**
     * Channel indices into enableChannel, presetInstNum and the per-frame arrays in
     * generateMldSequence; apu_setchan ignores values of 4 or more.
     */
    static final int CH_PWG1 = 0;
    static final int CH_PWG2 = 1;
    static final int CH_TWG = 2;
    static final int CH_NWG = 3;

    /**
     * Each frame adds at most 48 bytes: 16 instrument-change bytes plus 8 bytes for each of four
     * channels. So 15 frames need at most 720 bytes, which fits the 1024-byte buffer.
     */
    private final int TRACKBUFFER_SIZE = 1024;
    private final int TRACKBUFFER_MAXFRAMECOUNT = 15;
    
    /**
     * Program tables indexed by the duty value (0 to 3) for the pulse channels and by the noise
     * mode bit (0 or 1). Their low six bits go into the instrument-change events written in
     * MODE_YAMAHA and MODE_ROHM.
     */
    private final int[] MLD_PWG_PROGRAMNUM = {0, 1, 2, 1};
    private final int MLD_TWG_PROGRAMNUM = 3;
    private final int[] MLD_NWG_PROGRAMNUM = {4, 4};

    /**
     * Indexed by a channel's dacOutput: 16 entries for the 0 to 15 levels of the pulse and noise
     * channels, and two for the triangle, whose output is only 0 or 1. Every entry is below 64, so
     * it fits the 6-bit volume field.
     */
    private final int[] MLD_PWG_VOL = {0, 7, 10, 14, 19, 22, 25, 28, 32, 34, 36, 38, 40, 42, 44, 46,};
    private final int[] MLD_TWG_VOL = {0, 40};
    private final int[] MLD_NWG_VOL = {0, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33,};
    /**
     * Maps the 4-bit noise period index (0 to 15) to the note number sent for the noise part;
     * indices 7 to 15 share the same note.
     */
    private final int[] MLD_NWG_NOTENUM = {3, 8, 12, 17, 20, 24, 29, 34, 34, 34, 34, 34, 34, 34, 34, 34};
    /**
     * The octave shift code is OR-ed into the low two bits of this value. 252 has those bits
     * clear, so the shift code passes through unchanged.
     */
    private final int MLD_NOTEVELOCITY_VAL = 231+21;
    private final int MLD_NOTE_DURATION = 3;


    /**
     * Divided by the 11-bit divider plus one to get a channel frequency; for example, a pulse
     * divider of 253 gives 111875 / 254 = 440.
     */
    private final int PWG_BASEFREQ = 111875;
    private final int TWG_BASEFREQ = 55938;
    /**
     * Ascending upper bounds of the 12 semitones within the normalized range. freqToNotenum picks
     * the first bound above the normalized value, so anything below 3620 becomes semitone 0.
     */
    private final int[] PITCH_LIST = {3620, 3840, 4070, 4310, 4567, 4838, 5126, 5431, 5754, 6094, 6458, 6842,};
    /**
     * freqToNotenum doubles or halves a frequency until it lies in [3420, 6842).
     */
    private final int PITCHRANGE_LOWER  = 3420;                 //ソフトウエアシンセの再生可能音域
    private final int PITCHRANGE_HIGHER = 6842;                 //ソフトウエアシンセの再生可能音域

    /**
     * Stored in the low two bits of a note's velocity byte when its note number had to be moved by
     * 12 to fit the 6-bit field.
     */
    private final byte MLD_OCTSHIFT_NONE = 0;
    private final byte MLD_OCTSHIFT_UP   = 1;
    private final byte MLD_OCTSHIFT_DOWN = 3;
    /**
     * The note field is masked to six bits. One shift of 12 maps the -12 to 75 results of
     * freqToNotenum into 0 to 63.
     */
    private final int MLD_NOTERANGE_MAX  = 62;
    private final int MLD_NOTERANGE_MIN  = 0;

    /**
     * Length values indexed by the 5-bit field in bits 3 to 7 of 0x4003, 0x4007, 0x400B and
     * 0x400F. The 32 entries cover every index, and operateApu counts each value down once per
     * frame.
     */
    private final int[] lengthCounterValueTable = {5,127,10,1,20,2,40,3,80,4,30,5,7,6,14,7,6,8,12,9,24,10,48,11,96,12,36,13,8,14,16,15,};

    private final int BITFLAG_SET = 1;
    private final int BITFLAG_CLEAR = 0;

    /**
     * Two presenters let playMld start a new batch on one while the previous batch continues on
     * the other. apu_setvol and apu_setting write the same attribute to both.
     */
    private final AudioPresenter audioPresenter0 = AudioPresenter.getAudioPresenter(0);
    private final AudioPresenter audioPresenter1 = AudioPresenter.getAudioPresenter(1);
    /**
     * Presenter that received the most recent batch; playMld flips it before each play unless the
     * mode is MODE_ROHM.
     */
    private AudioPresenter ap = audioPresenter0;

    /**
     * tracksize counts the valid bytes in trackbuffer and trackframecount the frames appended.
     * trackbuffer is null between batches and is allocated on the next frame.
     */
    private int tracksize = 0;
    private int trackframecount = 0;
    private byte[] trackbuffer = null;
    /**
     * Loaded once at construction and copied in front of every batch. generateMldFromBuffer writes
     * size fields only into its copy, so these arrays stay unchanged.
     */
    private byte[]mldheader=null;  //固定heder部
    private byte[]trackheader =null;  //固定heder部

    private int audioMode;
    private boolean enableAudio;
    /**
     * Checked only when sizing and writing each frame's events. Register emulation and counters
     * keep running while a channel is muted.
     */
    private boolean[] enableChannel = new boolean[4];
    private int[] presetInstNum = new int[4];

    /**
     * Register fields decoded by apu_write and read by operateApu. Each divider holds 11 bits: a
     * low byte from one register and bits 0 to 2 from the next.
     */
    private int pwg1_dutyCycle;
    private int pwg1_disableLengthCounter;
    private int pwg1_disableEnvelope;
    private int pwg1_envelopeCycle;
    private int pwg1_enableSweep;
    private int pwg1_sweepCycle;
    private int pwg1_sweepModeNegative;
    private int pwg1_sweepShiftval;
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
     * Enable bits from register 0x4015. A length counter is loaded only while its bit is set, and
     * is zeroed when the bit is cleared.
     */
    private int pwg1_enable;
    private int pwg2_enable;
    private int twg_enable;
    private int nwg_enable;

    /**
     * Advanced once per frame by operateApu. A length counter of zero silences its channel, and
     * apu_read reports which counters are nonzero.
     */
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
    private int twg_disableLinearCounter;

    private int nwg_lengthCounter;
    private int nwg_envelopeTimer;
    private int nwg_envelopeCounter;

    /**
     * Per-frame results of operateApu. dacOutput indexes the volume tables (0 means no event),
     * seqMode selects a program table entry, and freq feeds freqToNotenum, except for noise, whose
     * freq is the period index.
     */
    private int pwg1_dacOutput;
    private int pwg1_seqMode;
    private int pwg1_freq;

    private int pwg2_dacOutput;
    private int pwg2_seqMode;
    private int pwg2_freq;

    private int twg_dacOutput;
    private int twg_freq;

    private int nwg_dacOutput;
    private int nwg_seqMode;
    private int nwg_freq;

    /**
     * Constructor
     */
    public NESApu1(PSGi psgi, int mode) {
        super();
        
        // Instrument numbers counted from one; the loop stores them minus one, so presetInstNum
        // becomes {23, 23, 23, 47}.
        int[] instNum = {24, 24, 24, 48};

        mldheader =loadLocalResouce("resource:///mldheader.mld");

        for (int i = 0; i < instNum.length && i < presetInstNum.length; i++) {
           presetInstNum[i] = instNum[i] - 1;
        }
        // Must follow the presetInstNum loop, because MODE_CUSTOM builds its header from those
        // numbers.
        setMode(mode);

        // apu_write returns at once while audio is disabled, so audio must be enabled here before
        // apu_reset can clear the registers.
        apu_enable(true);
        apu_reset();
        apu_setchan(CH_PWG1, true);
        apu_setchan(CH_PWG2, true);
        apu_setchan(CH_TWG,  true);
        apu_setchan(CH_NWG,  true);

    }

    /**
     * APUの動作を許可します
     * 
     * @param enable APUの動作許可。trueの場合、APUの動作が許可されます
     */
    public void apu_enable(boolean enable) {
        enableAudio = enable;
    }

    /**
     * APU出力の音量を設定します。
     * 
     * @param vol APUの出力音量
     */
    public void apu_setvol(int vol) {
        // Set on both presenters because playMld alternates between them.
        audioPresenter0.setAttribute(4, vol);
        audioPresenter1.setAttribute(4, vol);
        return;
    }

    /**
     * APU再生の設定
     */
    public void apu_setting() {
        // Restores audio, the value 100 on both presenters and every channel switch; register and
        // counter state is left as it is.
        enableAudio = true;
        audioPresenter0.setAttribute(4, 100);
        audioPresenter1.setAttribute(4, 100);
        enableChannel[CH_PWG1] = true;
        enableChannel[CH_PWG2] = true;
        enableChannel[CH_TWG]  = true;
        enableChannel[CH_NWG]  = true;
    }

    /**
     * APUの動作モードを設定（この実装では何もしません）
     * 
     * @param mode APUの動作モード
     */
    public void apu_setmode(int mode) {
        // The mode is fixed by setMode in the constructor; this call changes neither the header
        // nor the event layout.
        return;
    }

    /**
     * Chooses the track header and records the mode. audioMode later decides whether frames carry
     * instrument-change events and whether playMld alternates presenters.
     */
    private void setMode(int mode) {
        switch (mode) {
            case MODE_YAMAHA:
                trackheader =loadLocalResouce("resource:///trackheader_n.mld");
                audioMode = MODE_YAMAHA;
                break;
            case MODE_ROHM:
                trackheader =loadLocalResouce("resource:///trackheader_p.mld");
                audioMode = MODE_ROHM;
                break;
            case MODE_CUSTOM:
                // The custom header is assembled from a base resource plus per-part instrument
                // events, rather than read as one resource.
                trackheader =loadCustomHeaderBytes();
                audioMode = MODE_CUSTOM;
                break;
            case MODE_PRESET:
            default:
                trackheader =loadLocalResouce("resource:///trackheader_preset.mld");
                audioMode = MODE_PRESET;
                break;
        }
    }

    /**
     * APUの個別チャンネルを許可/禁止する
     * 
     * @param ch 許可/禁止するチャンネル。下記の値から指定 <br>
     *        CH_PWG1:パルス波1<br>
     *        CH_PWG2:パルス波2<br>
     *        CH_TWG:三角波<br>
     *        CH_NWG:ノイズ
     * @param enabled チャンネルを許可する場合、true を指定
     */
    public void apu_setchan(int ch, boolean enabled) {
        // Only indices of 4 or more are filtered; the array has four slots.
        if (ch >=4) {
            return;
        }
        enableChannel[ch] = enabled;
        return;
    }

    /**
     * APUの動作をエミュレーションします
     */
    public void apu_emulate_frame() {
        // Nothing is buffered while audio is disabled, so a partly filled batch waits until audio
        // is enabled again.
        if (enableAudio == false) return;

        // APUデータをバッファに貯める
        if (trackbuffer == null) {
            trackbuffer = new byte[TRACKBUFFER_SIZE];
            tracksize = 0;
            trackframecount = 0;
        }
        byte[] data = generateMldSequence();
        // Appends this frame's events after the earlier frames' bytes.
        System.arraycopy(data, 0, trackbuffer, tracksize, data.length);
        tracksize += data.length;
        trackframecount++;

        // 15フレーム分バッファーに貯まったら曲を演奏
        if (trackframecount >= TRACKBUFFER_MAXFRAMECOUNT) {
            // generateMldFromBuffer reads trackbuffer and tracksize, so it must run before the
            // buffer is released below.
            byte[] mld = generateMldFromBuffer();
            playMld(mld);
            trackbuffer = null;
        }
    }

    private void playMld(byte[] mld) {
        // Outside MODE_ROHM, each batch goes to the presenter not used for the previous batch,
        // which keeps playing. In MODE_ROHM, every batch reuses the same presenter and replaces
        // what it was playing.
        if (audioMode != MODE_ROHM) {
            if (ap == audioPresenter1)
                ap = audioPresenter0;
            else
                ap = audioPresenter1;
        }
        MediaSound mso = MediaManager.getSound(mld);
        
        // stop() halts whatever the chosen presenter still plays. An exception from use() or
        // stop() is ignored, and playback is attempted anyway.
        try {
            mso.use();
            ap.stop();
        } catch (Exception ee) {
            // 失敗しても再生処理は続ける
        }

        // The old resource is fetched before setSound replaces it and disposed only afterwards, so
        // the presenter never holds a disposed resource.
        MediaResource old = ap.getMediaResource();
        ap.setSound(mso);
        if (old != null) old.dispose();
        ap.play();
    }

    /**
     * APU レジスタに8ビットの値を書き込みます
     * 
     * @param addr 書き込むレジスタのアドレス
     * @param data 書き込むレジスタの値
     */
    public void apu_write(int addr, int data) {
        // Writes are dropped while audio is disabled, including the writes made by apu_reset.
        if (enableAudio == false) return;

        switch (addr) {
            case 0x4000:    //===パルス1制御===//
                // operateApu reads these fields as follows. Bits 6-7 pick the program entry and
                // bit 5 halts the length counter and makes the envelope wrap. Bit 4 uses bits 0-3
                // as a fixed level; otherwise bits 0-3 set the envelope period.
                pwg1_dutyCycle = (data >> 6) & 0x03;
                pwg1_disableLengthCounter = (data >> 5) & 0x01;
                pwg1_disableEnvelope = (data >> 4) & 0x01;
                pwg1_envelopeCycle = data & 0x0F;
                return;
            case 0x4001:    //===パルス1スイープユニット===//
                pwg1_enableSweep = (data >> 7) & 0x01;
                pwg1_sweepCycle = (data >> 4) & 0x07;
                pwg1_sweepModeNegative = (data >> 3) & 0x01;
                pwg1_sweepShiftval = data & 0x07;
                return;
            case 0x4002:    //===パルス1周波数===//
                // & binds tighter than |, so bits above 7 are kept and only the low byte is
                // replaced; for example, divider 0x5AB with data 0x12 gives 0x512.
                pwg1_deviderClock  = (pwg1_deviderClock & ~0xFF | (data & 0x00FF));
                return;
            case 0x4003:    //===パルス1周波数・パルス1サウンド長===//
                pwg1_lengthCounterIndex = (data >> 3) & 0x1F;
                // Bits 0-2 become divider bits 8-10 and the low byte is kept. For example, data
                // 0x0B gives length index 1 (value 127) and high bits 3.
                pwg1_deviderClock = ((data & 0x07) << 8) | (pwg1_deviderClock & 0x00FF);
                pwg1_sweepTimer = 0;
                pwg1_envelopeTimer = 0;
                // Clearing both timers and restarting the envelope at 15 makes each write here
                // begin at full level.
                pwg1_envelopeCounter = 15;  //0x0f
                // The length counter is loaded only while 0x4015 has the channel enabled;
                // otherwise it keeps the zero set when the bit was cleared.
                if(pwg1_enable == BITFLAG_SET) {
                    pwg1_lengthCounter = lengthCounterValueTable[pwg1_lengthCounterIndex];
                }
                return;
            case 0x4004:    //パルス2制御===//
                pwg2_dutyCycle = (data >> 6) & 0x03;
                pwg2_disableLengthCounter = (data >> 5) & 0x01;
                pwg2_disableEnvelope = (data >> 4) & 0x01;
                pwg2_envelopeCycle = data & 0x0F;
                return;
            case 0x4005:    //===パルス2スイープユニット===//
                pwg2_enableSweep = (data >> 7) & 0x01;
                pwg2_sweepCycle = (data >> 4) & 0x07;
                pwg2_sweepModeNegative = (data >> 3) & 0x01;
                pwg2_sweepShiftval = data & 0x07;
                return;
            case 0x4006:    //===パルス2周波数===//
                pwg2_deviderClock = (pwg2_deviderClock & ~0xFF | (data & 0x00FF));
                return;
            case 0x4007:    //===パルス2周波数・パルス2サウンド長===//
                pwg2_lengthCounterIndex = (data >> 3) & 0x1F;
                pwg2_deviderClock = ((data & 0x07) << 8) | (pwg2_deviderClock & 0x00FF);
                pwg2_sweepTimer = 0;
                pwg2_envelopeTimer = 0;
                pwg2_envelopeCounter = 15;      //0x0f
                if(pwg2_enable == BITFLAG_SET) {
                   pwg2_lengthCounter = lengthCounterValueTable[pwg2_lengthCounterIndex];
                }
                return;
            case 0x4008:    //===三角波制御===//
                twg_disableLengthCounter =  (data >> 7) & 0x01;
                twg_valueOfLinearCounter = data & 0x7F;        
                return;
            case 0x400A:    //===三角波周波数===//
                twg_deviderClock = (twg_deviderClock & ~0xFF | (data & 0x00FF));
                return;
            case 0x400B:    //===三角波周波数・三角波サウンド長===//
                twg_lengthCounterIndex = (data >> 3) & 0x1F;
                twg_deviderClock = ((data & 0x07) << 8) | (twg_deviderClock & 0x00FF);
                // Sets the reload flag, so operateApu reloads the linear counter on the next
                // frame.
                twg_disableLinearCounter = BITFLAG_SET;
                if(twg_enable == BITFLAG_SET) {
                   twg_lengthCounter = lengthCounterValueTable[twg_lengthCounterIndex];
                }
                return;
            case 0x400C:    //===ノイズ制御===//
                nwg_disableLengthCounter =  (data >> 5) & 0x01;
                nwg_disableEnvelope = (data >> 4) & 0x01;
                nwg_envelopeCycle = data & 0x0F;
                return;
            case 0x400E:    //===ノイズモード制御===//
                nwg_generationMode = (data >> 7) & 0x01;
                // The 4-bit period index is kept as is and is later mapped through
                // MLD_NWG_NOTENUM.
                nwg_deviderClockIndex = data & 0x0F;
                return;
            case 0x400F:    //===ノイズ分周器によるタイマリセット・ノイズサウンド長===//
                nwg_lengthCounterIndex = (data >> 3) & 0x1F;
                nwg_envelopeTimer = 0;
                nwg_envelopeCounter = 15;       //0x0f
                if(nwg_enable == BITFLAG_SET) {
                    nwg_lengthCounter = lengthCounterValueTable[nwg_lengthCounterIndex];
                }
                return;
            case 0x4015:    //===チャンネル制御===//
                // Clearing a bit zeroes that length counter at once, so the channel is silent on
                // the next frame and its bit drops out of apu_read.
                pwg1_enable = data & 0x01;
                pwg2_enable = (data >> 1) & 0x01;
                twg_enable  = (data >> 2) & 0x01;
                nwg_enable  = (data >> 3) & 0x01;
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
                return;
        }
        return;
    }

    /**
     * エミュレータ上の APU の常態をリセットします
     */
    public void apu_reset() {
        // Writes zero to every address from 0x4000 to 0x4015, including addresses apu_write
        // ignores. The final write to 0x4015 clears all enable bits and length counters.
        for(int i = 0x4000; i <= 0x4015; i++) {
            apu_write(i, 0);
        }
        return;
    }

    /**
     * 各チャンネルのサウンド長カウンタの状態を返します
     * 
     * @param addr 読み出すレジスタのアドレス（未使用）
     * @return サウンド長カウンタが0でないチャンネルのビットを立てた値
     */
    public int apu_read(int addr) {
        if (enableAudio == false) return 0;

        // Bit 0 is pulse 1, bit 1 pulse 2, bit 2 triangle and bit 3 noise; for example, pulse 1
        // and triangle running gives 5. The address argument is not consulted.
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
            ret += 1;
        }
        return ret;
    }

    /**
     * バッファーからヘッダーも含めたMLDデータを生成する。
     * 
     * @return MLDファイル
     */
    private byte[] generateMldFromBuffer() {
        // The result is mldheader, trackheader, the buffered events and a 4-byte end event. Both
        // headers must be at least 8 bytes, because size fields are written at offsets 4 to 7 of
        // each.
        byte[] mldbuf = new byte[mldheader.length + trackheader.length + tracksize + 4];
        System.arraycopy(mldheader, 0, mldbuf, 0, mldheader.length);
        System.arraycopy(trackheader, 0, mldbuf, mldheader.length, trackheader.length);
        System.arraycopy(trackbuffer, 0, mldbuf, mldheader.length + trackheader.length, tracksize);
        mldbuf[mldbuf.length - 4] = 0x04;           // 再生終了
        mldbuf[mldbuf.length - 3] = (byte) 0xff;
        mldbuf[mldbuf.length - 2] = (byte) 0xdf;
        mldbuf[mldbuf.length - 1] = (byte) 0x00;

        // トラックヘッダー以降のトラックサイズを設定する
        int tracksizesum = trackheader.length + tracksize - 4;
        // Both size fields are big-endian. Example: a 20-byte mldheader, a 30-byte trackheader and
        // 60 buffered bytes make 114 bytes. The track field gets 30 + 60 - 4 = 86, which is the
        // bytes after the track header's first 8 (22 + 60 + 4), and the file field gets 106.
        mldbuf[mldheader.length + 4] = (byte) (tracksizesum >> 24);
        mldbuf[mldheader.length + 5] = (byte) (tracksizesum >> 16);
        mldbuf[mldheader.length + 6] = (byte) (tracksizesum >> 8);
        mldbuf[mldheader.length + 7] = (byte) (tracksizesum >> 0);

        // MLD のヘッダーサイズを設定する(mld全体のファイルサイズから先頭8バイトを引いたもの)
        mldbuf[4] = (byte) ((mldbuf.length - 8) >> 24);
        mldbuf[5] = (byte) ((mldbuf.length - 8) >> 16);
        mldbuf[6] = (byte) ((mldbuf.length - 8) >> 8);
        mldbuf[7] = (byte) ((mldbuf.length - 8) >> 0);

        return mldbuf;
    }

    /**
     * 今回のフレームで再生する音色番号・音色名・音符番号を調べてMLDシーケンスを生成する
     * 
     * @return MLDシーケンス
     */
    private byte[] generateMldSequence() {

        // Per-channel program index, note number and octave shift code for this frame. The
        // triangle program slot stays zero because its instrument byte is a constant.
        int[] ch_ProgramNum = new int[4];
        int[] ch_NoteNum = new int[4];
        int[] ch_OctShift = new int[4];

        // Returned when no channel sounds, so every frame still appends bytes and counts toward
        // the 15-frame batch.
        byte[] nop = { (byte) 0x03, (byte) 0xFF, (byte) 0xDE, (byte) 0x00 };
        int datasize = 0;
        int count = 0;

        // Advances all counters by one frame first; the sizing and event writing below read the
        // outputs it sets.
        operateApu();

        // 出力するMLDシーケンス長を求める
        if (enableChannel[CH_PWG1] && pwg1_dacOutput > 0) {
            // Each sounding channel costs 8 bytes, a 4-byte volume event plus a 4-byte note event,
            // matching the writes below.
            datasize +=  3 + 3 + 2;
        }
        if (enableChannel[CH_PWG2] && pwg2_dacOutput > 0) {
            datasize +=  3 + 3 + 2;
        }
        if (enableChannel[CH_TWG] && twg_dacOutput > 0) {
            datasize +=  3 + 3 + 2;
        }
        if (enableChannel[CH_NWG] && nwg_dacOutput > 0) {
            datasize +=  3 + 3 + 2;
        }
        if (datasize == 0) {
            return nop;
        }
        // Only reached when at least one channel sounds, so silent frames never carry instrument
        // changes.
        if (audioMode == MODE_YAMAHA || audioMode == MODE_ROHM) {
            datasize += 16;
        }

        // MLDシーケンスを生成する
        byte[] data = new byte[datasize];

        ch_ProgramNum[CH_PWG1] = pwg1_seqMode;
        ch_ProgramNum[CH_PWG2] = pwg2_seqMode;
        ch_ProgramNum[CH_NWG] = nwg_seqMode;

        ch_NoteNum[CH_PWG1] = freqToNotenum(pwg1_freq);
        ch_NoteNum[CH_PWG2] = freqToNotenum(pwg2_freq);
        ch_NoteNum[CH_TWG]  = freqToNotenum(twg_freq);
        // The noise index stays within 0 to 15, so the range adjustment below leaves it unchanged.
        ch_NoteNum[CH_NWG]  = nwg_freq;

        // One shift of 12 is enough for the -12 to 75 results of freqToNotenum. For example, 72
        // becomes 60 with MLD_OCTSHIFT_UP, -5 becomes 7 with MLD_OCTSHIFT_DOWN, and 75 becomes 63.
        for (int i = 0; i < ch_NoteNum.length; i++) {
            if (ch_NoteNum[i] < MLD_NOTERANGE_MIN) {
                ch_NoteNum[i] = ch_NoteNum[i] + 12;
                ch_OctShift[i] = MLD_OCTSHIFT_DOWN;
            } else if (ch_NoteNum[i] > MLD_NOTERANGE_MAX) {
                ch_NoteNum[i] = ch_NoteNum[i] - 12;
                ch_OctShift[i] = MLD_OCTSHIFT_UP;
            } else {
                ch_OctShift[i] = MLD_OCTSHIFT_NONE;
            }
        }

        // YAMAHA 用 and ROHM 用 音色選択
        if (audioMode == MODE_YAMAHA || audioMode == MODE_ROHM) {
            // One 4-byte event per part. The top two bits of its last byte select the part (0x00,
            // 0x40, 0x80, 0xC0) and the low six bits hold the program number.
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;
            data[count++] = (byte) 0xe0;                            // パート用音色変更
            data[count++] = (byte) (0x00 | (MLD_PWG_PROGRAMNUM[ch_ProgramNum[CH_PWG1]] & 0x3f));
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;
            data[count++] = (byte) 0xe0;                            // パート用音色変更  H=01
            data[count++] = (byte) (0x40 | (MLD_PWG_PROGRAMNUM[ch_ProgramNum[CH_PWG2]] & 0x3f));
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;
            data[count++] = (byte) 0xe0;                            // パート用音色変更  H=10
            // 0x80 for the third part OR-ed with MLD_TWG_PROGRAMNUM, which is 3.
            data[count++] = (byte) 0x83;
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;
            data[count++] = (byte) 0xe0;                            // パート用音色変更  H=11
            data[count++] = (byte) (0xC0 | (MLD_NWG_PROGRAMNUM[ch_ProgramNum[CH_NWG]] & 0x3f));
        }

        // 各パートの音量変更と発音
        if (enableChannel[CH_PWG1] && pwg1_dacOutput != 0) {
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;
            data[count++] = (byte) 0xE2;                            // 0xE2 ボリューム変更
            // The part bits sit above the 6-bit volume. The same layout follows in the note byte,
            // whose note number the range loop kept within 0 to 63.
            data[count++] = (byte) (0x00 | (MLD_PWG_VOL[pwg1_dacOutput] & 0x3f));   // ボリューム値
            data[count++] = 0x00;
            data[count++] = (byte) (0x00 | (ch_NoteNum[CH_PWG1] & 0x3f));       // パートと音程番号
            data[count++] = (byte) 0x04;    // 発音時間
            // The shift code set in the range loop lands in bits 0-1, because the velocity
            // constant has those bits clear.
            data[count++] = (byte) (MLD_NOTEVELOCITY_VAL | (ch_OctShift[CH_PWG1] & 0x03));    // velocity とオクターブシフト
        }
        if (enableChannel[CH_PWG2] && pwg2_dacOutput != 0) {
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;         // 0xE2 ボリューム変更
            data[count++] = (byte) 0xE2;         // 0xE2 ボリューム変更
            data[count++] = (byte) (0x40 | (MLD_PWG_VOL[pwg2_dacOutput] & 0x3f));   // ボリューム値
            data[count++] = 0x00;
            data[count++] = (byte) (0x40 | (ch_NoteNum[CH_PWG2] & 0x3f));       // パートと音程番号
            data[count++] = (byte) 0x04;    // 発音時間
            data[count++] = (byte) (MLD_NOTEVELOCITY_VAL | (ch_OctShift[CH_PWG2] & 0x03));    // velocity とオクターブシフト
        }
        if (enableChannel[CH_TWG] && twg_dacOutput != 0) {
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;         // 0xE2 ボリューム変更
            data[count++] = (byte) 0xE2;         // 0xE2 ボリューム変更
            data[count++] = (byte) (0x80 | (MLD_TWG_VOL[twg_dacOutput] & 0x3f));   // ボリューム値
            data[count++] = 0x00;
            data[count++] = (byte) (0x80 | (ch_NoteNum[CH_TWG] & 0x3f));       // パートと音程番号
            data[count++] = (byte) 0x04;    // 発音時間
            data[count++] = (byte) (MLD_NOTEVELOCITY_VAL | (ch_OctShift[CH_TWG] & 0x03));    // velocity とオクターブシフト
        }
        if (enableChannel[CH_NWG] && nwg_dacOutput != 0) {
            data[count++] = 0x00;
            data[count++] = (byte) 0xFF;         // 0xE2 ボリューム変更
            data[count++] = (byte) 0xE2;         // 0xE2 ボリューム変更
            data[count++] = (byte) (0xC0 | (MLD_NWG_VOL[nwg_dacOutput] & 0x3f));   // ボリューム値
            data[count++] = 0x00;
            data[count++] = (byte) (0xC0 | (MLD_NWG_NOTENUM[ch_NoteNum[CH_NWG]] & 0x3f));       // パートと音程番号
            data[count++] = (byte) 0x04;    // 発音時間
            data[count++] = (byte) (MLD_NOTEVELOCITY_VAL | (ch_OctShift[CH_NWG] & 0x03));    // velocity とオクターブシフト
        }

        // 先頭イベントの待ち時間を設定する
        data[0] = (byte) 0x03;
        return data;
    }

    /**
     * 各チャンネルの音を鳴らしているレジスタの値から、各サウンドモードユニットの出力などがあるかを調べる
     */
    private void operateApu() {
        //===パルス1・スイープ===//
        if ((pwg1_enableSweep == 1) && (pwg1_sweepShiftval > 0) && (pwg1_lengthCounter > 0)) {
            // The timer gains 2 per frame, and each full period of sweepCycle + 1 applies one
            // step. Cycle 0 gives two steps per frame; cycle 3 gives one step every two frames.
            pwg1_sweepTimer = pwg1_sweepTimer + 2;
            while(pwg1_sweepTimer / (pwg1_sweepCycle + 1) > 0) {
                if(pwg1_sweepModeNegative == 1) {
                    // A step moves the divider by itself shifted right by the shift amount; for
                    // example, 400 with shift 2 becomes 300 downward or 500 upward.
                    pwg1_deviderClock = pwg1_deviderClock - (pwg1_deviderClock >> pwg1_sweepShiftval);
                }else {
                    pwg1_deviderClock = pwg1_deviderClock + (pwg1_deviderClock >> pwg1_sweepShiftval);
                }
                pwg1_sweepTimer = pwg1_sweepTimer - (pwg1_sweepCycle + 1);
                // Leaving the range 9 to 0x7FE clamps the divider and zeroes the length counter.
                // The channel is then silent, and the sweep condition fails on later frames.
                if(pwg1_deviderClock <= 8) {
                    pwg1_deviderClock = 8;
                    pwg1_lengthCounter = 0;
                }
                if(pwg1_deviderClock >= 0x07FF) {
                    pwg1_deviderClock = 0x07FF;
                    pwg1_lengthCounter = 0;
                }
            }
         }
        //===パルス2・スイープ===//
        if ((pwg2_enableSweep == 1) && (pwg2_sweepShiftval > 0) && (pwg2_lengthCounter > 0)) {
                pwg2_sweepTimer = pwg2_sweepTimer + 2;
                while(pwg2_sweepTimer / (pwg2_sweepCycle + 1) > 0) {
                    if(pwg2_sweepModeNegative == 1) {
                        // Pulse 2 subtracts one less than pulse 1 on a downward step: 400 with
                        // shift 2 becomes 400 - 99 = 301.
                        pwg2_deviderClock = pwg2_deviderClock - ((pwg2_deviderClock >> pwg2_sweepShiftval) - 1);
                    }else {
                        pwg2_deviderClock = pwg2_deviderClock + (pwg2_deviderClock >> pwg2_sweepShiftval);
                    }
                    pwg2_sweepTimer = pwg2_sweepTimer - (pwg2_sweepCycle + 1);
                    if(pwg2_deviderClock <= 8) {
                        pwg2_deviderClock = 8;
                        pwg2_lengthCounter = 0;
                    }
                    if(pwg2_deviderClock >= 0x07FF) {
                        pwg2_deviderClock = 0x07FF;
                        pwg2_lengthCounter = 0;
                    }
                }
         }
        //===周波数===//
        pwg1_freq = PWG_BASEFREQ / (pwg1_deviderClock + 1);
        // Adding one avoids dividing by zero. After reset, a zero divider gives 111875, which
        // freqToNotenum still folds into range.
        pwg2_freq = PWG_BASEFREQ / (pwg2_deviderClock + 1);
        twg_freq = TWG_BASEFREQ / (twg_deviderClock + 1);
        nwg_freq = nwg_deviderClockIndex;
        //===音色選択===//
        pwg1_seqMode = pwg1_dutyCycle;
        // The duty value and the noise mode bit become indices into the program tables in
        // generateMldSequence.
        pwg2_seqMode = pwg2_dutyCycle;
        nwg_seqMode = nwg_generationMode;
        //===パルス1・サウンド長===//
        if ((pwg1_disableLengthCounter == BITFLAG_CLEAR) && (pwg1_lengthCounter > 0)) {
            // Drops by one per frame unless bit 5 of the control register halts it. At zero the
            // channel stays silent until the next length load.
            pwg1_lengthCounter--;
        }
        if (pwg1_lengthCounter == 0) {
            pwg1_dacOutput = 0;
        }else {
            //===パルス1・エンベロープ===//
            if(pwg1_disableEnvelope == 1) {
                // With the fixed-level bit set, the level is the register's low four bits, the
                // same on every frame.
                pwg1_dacOutput = pwg1_envelopeCycle;
            }else {
                // The timer gains 4 per frame, and each period of envelopeCycle + 1 lowers the
                // level by one. Cycle 3 drops one level per frame, so 15 reaches 0 after 15
                // frames; cycle 0 drops four levels per frame.
                pwg1_envelopeTimer = pwg1_envelopeTimer + 4;
                while(pwg1_envelopeTimer / (pwg1_envelopeCycle + 1) > 0) {
                    pwg1_envelopeCounter--;
                    // Below zero, the level wraps to 15 when the length counter is halted and
                    // otherwise stays at 0.
                    if(pwg1_envelopeCounter < 0) {
                        if(pwg1_disableLengthCounter == 1) {
                            pwg1_envelopeCounter = 0x0F;
                        } else {
                            pwg1_envelopeCounter = 0;
                        }
                    }
                    pwg1_envelopeTimer = pwg1_envelopeTimer - (pwg1_envelopeCycle + 1);
                }
                pwg1_dacOutput = pwg1_envelopeCounter;
            }
        }
        //===パルス2・サウンド長===//
        if ((pwg2_disableLengthCounter == BITFLAG_CLEAR) && (pwg2_lengthCounter > 0)) {
            pwg2_lengthCounter = pwg2_lengthCounter - 1;
        }
        if (pwg2_lengthCounter == 0) {
            pwg2_dacOutput = 0;
        }else {
            //===パルス2・エンベロープ===//
            if (pwg2_disableEnvelope == 1) {
                pwg2_dacOutput = pwg2_envelopeCycle;
            }else {
                pwg2_envelopeTimer = pwg2_envelopeTimer + 4;
                while(pwg2_envelopeTimer / (pwg2_envelopeCycle + 1) > 0) {
                    pwg2_envelopeCounter--;
                    if(pwg2_envelopeCounter < 0) {
                        if(pwg2_disableLengthCounter == 1) {
                            pwg2_envelopeCounter = 0x0F;
                        }else {
                            pwg2_envelopeCounter = 0;
                        }
                    }
                    pwg2_envelopeTimer = pwg2_envelopeTimer - (pwg2_envelopeCycle + 1);
                }
                pwg2_dacOutput = pwg2_envelopeCounter;
            }
        }
        //===直線カウンター(三角波)===//
        if (twg_disableLinearCounter == 1) {
            // While the reload flag is set, the counter reloads with a quarter of the register
            // value, rounded up; for example, 127 gives (127 + 3) / 4 = 32 frames.
            twg_linearCounter = (twg_valueOfLinearCounter + 3) / 4;
        }else if (twg_linearCounter > 0) {
            twg_linearCounter--;
        }
        if (twg_disableLengthCounter == 0) {
            if (twg_lengthCounter > 0) {
                twg_lengthCounter--;
            }
            // The reload flag clears only when bit 7 of 0x4008 is zero. With that bit set, the
            // counter reloads every frame and never runs out.
            twg_disableLinearCounter = 0;
        }
        // The triangle sounds only while both counters are nonzero, giving an output of 0 or 1 for
        // the two-entry volume table.
        if ((twg_lengthCounter > 0) && (twg_linearCounter > 0)) {
            twg_dacOutput = 1;
        }else {
            twg_dacOutput = 0;
        }
        //===ノイズ・サウンド長===//
        if ((nwg_disableLengthCounter == BITFLAG_CLEAR) && (nwg_lengthCounter > 0)) {
            nwg_lengthCounter--;
        }
        if (nwg_lengthCounter == 0) {
            nwg_dacOutput = 0;
        }else {
              //===ノイズ・エンベロープ===//
            if (nwg_disableEnvelope == 1) {
                nwg_dacOutput = nwg_envelopeCycle;
            }else  {
                nwg_envelopeTimer = nwg_envelopeTimer + 4;
                while(nwg_envelopeTimer / (nwg_envelopeCycle + 1) > 0) {
                    nwg_envelopeCounter--;
                    if(nwg_envelopeCounter < 0) {
                        if (nwg_disableLengthCounter == 1) {
                            nwg_envelopeCounter = 0x0F;
                        }else {
                            nwg_envelopeCounter = 0;
                        }
                    }
                    nwg_envelopeTimer = nwg_envelopeTimer - (nwg_envelopeCycle + 1);
                }
                nwg_dacOutput = nwg_envelopeCounter;
            }
        }
        return;
    }

    /**
     * PWG1/PWG2/TWGの周波数をMLDの音符番号に変換する
     * 
     * @param freqval 周波数
     * @return MLDの音符番号（範囲外の場合は75）
     */
    private int freqToNotenum(int freqval) {
        int noteNum = 0;
        int steps = 0;

        // 再生可能音域に収まるまでオクターブ単位で周波数をずらす
        if (freqval < PITCHRANGE_LOWER) {
            // steps counts octaves moved; for example, 440 doubles three times to 3520, with steps
            // at 3.
            while (freqval < PITCHRANGE_LOWER) {
                freqval = freqval * 2;
                steps++;
            }
        } else if (freqval >= PITCHRANGE_HIGHER) {
            while (freqval >= PITCHRANGE_HIGHER) {
                freqval = freqval / 2;
                steps--;
            }
        }
        // The normalized value is always below the last bound, 6842, so a semitone is always
        // found. Continuing the example, 3520 is below 3620, giving 0 + 12 * (5 - 3) = 24. A value
        // of 7000 halves once to 3500 and gives 72.
        for (int i = 0; i < 12; i++) {
            if (freqval < PITCH_LIST[i]) {  // 音名を求める
                noteNum = i + 12 * (5 - steps);
                break;
            }
        }
        // Results outside -12 to 74 become 75, which generateMldSequence shifts down to 63.
        if (noteNum < -12 || noteNum > 74) noteNum = 75;

        return noteNum;
    }

    /**
     * ローカルリソースを読む関数
     * 
     * @param location リソースの場所
     * @return 読出したバイト列
     */
    private byte[] loadLocalResouce(String location) {
        InputStream stream;
        int datasize = 0;
        // Uses a single read call into this buffer, so only the bytes delivered by that call, at
        // most 1200, are returned.
        byte[] buf = new byte[1200];

        try {
            stream = Connector.openDataInputStream(location);
            try {
                datasize = stream.read(buf);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            // 読み込みに失敗した場合は空の配列を返す
        }

        // The copy trims the buffer to exactly the bytes read.
        byte [] data = new byte[datasize];
        System.arraycopy(buf, 0, data, 0, data.length);
        return data;
    }

    private byte[] loadCustomHeaderBytes() {
        // Template for one part: two 4-byte events whose bytes 3 and 7 are patched per part. The
        // result is the header plus four copies, 32 extra bytes.
        byte[] seq = {0x00,(byte)0xFF,(byte)0xE1,0x00,0x00,(byte)0xFF,(byte)0xE0,0x00};

        // ---ヘッダーを読み込む---
        byte[] header = loadLocalResouce("resource:///trackheader_custom.mld");

        // ---シーケンスを生成する---
        byte[] data = new byte[header.length + seq.length * 4];
        System.arraycopy(header, 0, data, 0, header.length);
        int pos = header.length;

        // Ch1
        seq[3] = (byte) (0x02 | (presetInstNum[CH_PWG1] >> 6) & 0x01);
        // The top two bits of bytes 3 and 7 select the part. Bit 6 of the instrument number goes
        // to bit 0 of byte 3 and its low six bits to byte 7. For example, noise number 47 gives
        // byte 3 = 0xC2 and byte 7 = 0xEF.
        seq[7] = (byte) (presetInstNum[CH_PWG1] & 0x3f);
        System.arraycopy(seq, 0, data, pos, seq.length);
        pos += seq.length;

        // Ch2
        seq[3] = (byte) (0x42 | (presetInstNum[CH_PWG2] >> 6) & 0x01);
        seq[7] = (byte) (0x40 | (presetInstNum[CH_PWG2] & 0x3f));
        System.arraycopy(seq, 0, data, pos, seq.length);
        pos += seq.length;

        // Ch3
        seq[3] = (byte) (0x82 | (presetInstNum[CH_TWG] >> 6) & 0x01);
        seq[7] = (byte) (0x80 | (presetInstNum[CH_TWG] & 0x3f));
        System.arraycopy(seq, 0, data, pos, seq.length);
        pos += seq.length;

        // Ch4
        seq[3] = (byte) (0xc2 | (presetInstNum[CH_NWG] >> 6) & 0x01);
        seq[7] = (byte) (0xc0 | (presetInstNum[CH_NWG] & 0x3f));
        System.arraycopy(seq, 0, data, pos, seq.length);

        return data;
    }
}
