/*
 * Builds an MLD byte image from PCM samples. Each sample becomes a 4-bit code from a G721encoder,
 * and two codes are packed per byte after a header copied from a resource. writeSample starts a
 * fresh buffer and reinitialises the encoder on the first sample. getMld appends the footer,
 * patches the total and Aside lengths plus a sample-rate code into the header, then calls
 * clearSample.
 */
package wsx2.dojapcmsound;

class PcmAudioHandler_SA702i extends PcmAudioHandler {
	
	private final int SAMPLECOUNT_MAXVAL = 131054;	// 保存可能な波形の最大サンプル点数
    
    // 出力バッファサイズ
    // ヘッダ＋波形データ＋フッタのサイズより大きく取っておく
    private final int OUTBUF_SIZE = SAMPLECOUNT_MAXVAL/2+500;
    
    /** MLDファイル用有効ファイルヘッダ */
    private final byte[] mldheader;
    
    /** MLDファイル用有効ファイルフッター */
    private final byte[] mldfooter;
    
    private final G721encoder encoder;
    
    PcmAudioHandler_SA702i() {
        super();
        mldheader = loadLocalResouce("resource:///SA702head.mld");
        mldfooter = loadLocalResouce("resource:///SA702foot.mld");
        encoder = new G721encoder();
    }
    
	protected byte [] getMld() {
        if (bufferredSampleCount == 0) return null;
            
        // サンプル点数を偶数に調整
        if (bufferredSampleCount % 2 != 0) ++bufferredSampleCount;

        // サンプリングレートを確定
        int sr_code;
        // Any rate other than 16000 or 32000 gets the 8000 code, because default shares that case.
        switch (sampleRate) {
        default:
        case 8000: sr_code = 0x08; break;
        case 16000:sr_code = 0x10; break;
        case 32000:sr_code = 0x20; break;
        }

        // サイズを計算
        final int ADPCM_LEN = bufferredSampleCount/2;
        final int DATA_LEN = mldheader.length + ADPCM_LEN + mldfooter.length;
        // With 5 samples the count rounds up to 6, so ADPCM_LEN is 3 and this four-byte field
        // holds 16.
        final int ADATA_SIZE = 13 + ADPCM_LEN;
        
        // フッターを追加
        System.arraycopy(mldfooter, 0, outbuf, mldheader.length+ADPCM_LEN, mldfooter.length);
        
        // ファイル全体サイズ
        outbuf[0x04] = (byte)((DATA_LEN-8) >> 24);
        outbuf[0x05] = (byte)((DATA_LEN-8) >> 16);
        outbuf[0x06] = (byte)((DATA_LEN-8) >> 8);
        outbuf[0x07] = (byte)((DATA_LEN-8) >> 0);
        // Aside長
        outbuf[0x4F] = (byte)(ADATA_SIZE >> 24);
        outbuf[0x50] = (byte)(ADATA_SIZE >> 16);
        outbuf[0x51] = (byte)(ADATA_SIZE >> 8);
        outbuf[0x52] = (byte)(ADATA_SIZE >> 0);
        // サンプリングレート
        outbuf[0x5D] = (byte) (sr_code);
        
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

			// The encoder is reinitialised for each new recording, so encoding starts from its
			// initial state.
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
        
        // An even count writes the low nibble and zeroes the high one. The following odd count ORs
        // its code into that byte's high nibble.
        ++bufferredSampleCount;
    }	
}
