/*
 * Builds an MLD byte image from PCM samples, encoding each one to a 4-bit G721encoder code and
 * packing two per byte after a resource header. The first sample allocates the buffer and resets
 * the encoder. getMld pads the count to even, appends the footer and patches the file, Trac, block
 * and data lengths plus a rate code into the header. It then calls clearSample.
 */
package wsx2.dojapcmsound;

class PcmAudioHandler_SH252i extends PcmAudioHandler {
	
	private final int SAMPLECOUNT_MAXVAL = 131052;	// 保存可能な波形の最大サンプル点数
    
    // 出力バッファサイズ
    // ヘッダ＋波形データ＋フッタのサイズより大きく取っておく
    private final int OUTBUF_SIZE = SAMPLECOUNT_MAXVAL/2+500;
    
    /** MLDファイル用有効ファイルヘッダ */
    private final byte[] mldheader;
    
    /** MLDファイル用有効ファイルフッター */
    private final byte[] mldfooter;
    
    private final G721encoder encoder;
    
    PcmAudioHandler_SH252i() {
        super();
        mldheader = loadLocalResouce("resource:///SH252head.mld");
        mldfooter = loadLocalResouce("resource:///SH252foot.mld");
        encoder = new G721encoder();
    }
    
	protected byte [] getMld() {
        if (bufferredSampleCount == 0) return null;
            
        // サンプル点数を偶数に調整
        if (bufferredSampleCount % 2 != 0) ++bufferredSampleCount;

        // サンプリングレートを確定
        int sr_code;
        // Only 8000, 16000 and 32000 have distinct codes; any other rate is written as the 8000
        // code.
        switch (sampleRate) {
        	case 8000: sr_code = 0x45; break;
        	case 16000:sr_code = 0x4D; break;
        	case 32000:sr_code = 0x55; break;
        	default:   sr_code = 0x45; break;
        }

        // サイズを計算
        final int ADPCM_LEN = bufferredSampleCount/2;
        final int DATA_LEN = mldheader.length + ADPCM_LEN + mldfooter.length;
        // With 131052 samples at the cap, ADPCM_LEN is 65526. ADPCM_LEN+9 is then 65535, which
        // still fits the two-byte field below.
        final int TRAC_SIZE = DATA_LEN - 149;
        
        // フッターを追加
        System.arraycopy(mldfooter, 0, outbuf, mldheader.length+ADPCM_LEN, mldfooter.length);
        
        // ファイル全体サイズ
        outbuf[0x04] = (byte)((DATA_LEN-8) >> 24);
        outbuf[0x05] = (byte)((DATA_LEN-8) >> 16);
        outbuf[0x06] = (byte)((DATA_LEN-8) >> 8);
        outbuf[0x07] = (byte)((DATA_LEN-8) >> 0);
        // Trac長
        outbuf[0x35] = (byte)(TRAC_SIZE >> 24);
        outbuf[0x36] = (byte)(TRAC_SIZE >> 16);
        outbuf[0x37] = (byte)(TRAC_SIZE >> 8);
        outbuf[0x38] = (byte)(TRAC_SIZE >> 0);
        // ＊2*センス長
        outbuf[0x67] = (byte)((ADPCM_LEN+9) >> 8);
        outbuf[0x68] = (byte)(ADPCM_LEN+9);
        // ADPCMデータ長
        outbuf[0x70] = (byte) (ADPCM_LEN >> 8);
        outbuf[0x71] = (byte) (ADPCM_LEN);
        // サンプリングレート
        outbuf[0x6C] = (byte) (sr_code);
        
        // clearSample runs only after every field has been derived from the count.
        clearSample();
        return outbuf;
	}
	public void writeSample(int inputSample) {
        // 波形が通りすぎるのを防ぐ
        if (bufferredSampleCount >= SAMPLECOUNT_MAXVAL) return;
        
        if (bufferredSampleCount == 0) {
            // ヘッダを出力
            outbuf = new byte[OUTBUF_SIZE];
            System.arraycopy(mldheader, 0, outbuf, 0, mldheader.length);

			encoder.initState();
        }
        
        // 波形データを追加
        if (bufferredSampleCount % 2 == 0) {
            // 下位ニブル(Lo)に波形データをセット
        	outbuf[mldheader.length+bufferredSampleCount/2] = (byte) (encoder.encode(inputSample) & 0xf);
        } else {
            // 上位ニブル(Hi)に波形データをセット
        	outbuf[mldheader.length+bufferredSampleCount/2] |= (byte) (encoder.encode(inputSample) << 4);
        }
        
        // Samples 0 and 1 share the byte right after the header, in its low and high nibble.
        ++bufferredSampleCount;
    }	
}
