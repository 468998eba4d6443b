/*
 * Builds an MLD byte image from 16-bit PCM samples, packing each sample as a 4-bit adaptive-step
 * ADPCM code. writeSample copies the header into a fresh buffer on the first sample and then fills
 * two codes per byte after it. getMld later appends the footer and patches the sizes and sample
 * rate into that header in place. The predictor and step are shared fields, reset for each
 * recording; encode runs decode on every code so they track what a decoder would rebuild.
 */
package wsx2.dojapcmsound;

class PcmAudioHandler_N505i extends PcmAudioHandler {
    
    private final int SAMPLECOUNT_MAXVAL = 131054;	// 保存可能な波形の最大サンプル点数
    
    // 出力バッファサイズ
    // ヘッダ＋波形データ＋フッタのサイズより大きく取っておく
    private final int OUTBUF_SIZE = SAMPLECOUNT_MAXVAL/2+500;
    
    /** MLDファイル用有効ファイルヘッダ */
    private final byte[] mldheader;
    
    /** MLDファイル用有効ファイルフッター */
    private final byte[] mldfooter;
    
    PcmAudioHandler_N505i() {
        super();
        mldheader = loadLocalResouce("resource:///N505head.mld");
        mldfooter = loadLocalResouce("resource:///N505foot.mld");
        resetEncoder();
    }
    
	/**
	 * 現在の波形からMLDを生成する
     * 
	 * @return 生成されたMLDのデータ
	 */
	protected byte [] getMld() {
        // With no samples there is no file, so null is returned rather than a header-only image.
        if (bufferredSampleCount == 0) return null;

        // サンプル点数を偶数に調整
        if (bufferredSampleCount % 2 != 0) ++bufferredSampleCount;

        // サイズを計算
        final int ADPCM_LEN = bufferredSampleCount/2;
        final int DATA_LEN = mldheader.length + ADPCM_LEN + mldfooter.length;
        final int TRAC_SIZE = DATA_LEN - 110;
        // At the 131054-sample cap, ADPCM_LEN is 65527 and ADATA_SIZE is 65535, the largest value
        // the two-byte field below can hold.
        final int ADATA_SIZE = 8 + ADPCM_LEN;
        
        // フッターを追加
        System.arraycopy(mldfooter, 0, outbuf, mldheader.length+ADPCM_LEN, mldfooter.length);
        
        // ファイル全体サイズ
        outbuf[0x04] = (byte)((DATA_LEN-8) >> 24);
        outbuf[0x05] = (byte)((DATA_LEN-8) >> 16);
        outbuf[0x06] = (byte)((DATA_LEN-8) >> 8);
        outbuf[0x07] = (byte)((DATA_LEN-8) >> 0);
        // trac長
        outbuf[0x6A] = (byte)(TRAC_SIZE >> 24);
        outbuf[0x6B] = (byte)(TRAC_SIZE >> 16);
        outbuf[0x6C] = (byte)(TRAC_SIZE >> 8);
        outbuf[0x6D] = (byte)(TRAC_SIZE >> 0);
        // Mside長
        outbuf[0x8F] = (byte)(ADATA_SIZE >> 8);
        outbuf[0x90] = (byte)(ADATA_SIZE);
        // サンプリングレート
        outbuf[mldheader.length-2] = (byte) (sampleRate >> 8);
        outbuf[mldheader.length-1] = (byte) (sampleRate);
        
        // The whole buffer is returned at its allocated size, so bytes past the footer stay zero.
        return outbuf;
	}
	public void writeSample(int inputSample) {
        // 波形が通りすぎるのを防ぐ
        if (bufferredSampleCount >= SAMPLECOUNT_MAXVAL) return;
        
        if (bufferredSampleCount == 0) {
            // ヘッダを出力
            outbuf = new byte[OUTBUF_SIZE];	//波形データを保存する配列の生成
            System.arraycopy(mldheader, 0, outbuf, 0, mldheader.length);
            
            // Each recording starts from predictor 0 and step 127.
            resetEncoder();
        }
        
        // 波形データを追加
        if (bufferredSampleCount % 2 == 0) {
            // 下位ニブル(Lo)に波形データをセット
        	outbuf[mldheader.length+bufferredSampleCount/2] = (byte) (encode(inputSample) & 0xf);
        } else {
            // 上位ニブル(Hi)に波形データをセット
        	outbuf[mldheader.length+bufferredSampleCount/2] |= (byte) (encode(inputSample) << 4);
        }
        
        ++bufferredSampleCount;
    }

    private int index;
    private int last;
	
    private void resetEncoder() {
        index = 127;
        last = 0;
    }
        
    private int adjust (int code, int SS)
    {
        int ss_new;

        // Only the three magnitude bits choose the factor. Codes 0 to 3 shrink the step by
        // 115/128, and larger codes grow it, up to 307/128 for code 7.
        switch (code & 0x7) {
        case 0: case 1: case 2: case 3:
            ss_new = 115 * SS / 128;
            break;
        case 4:
            ss_new = 307 * SS / 256;
            break;
        case 5:
            ss_new = 409 * SS / 256;
            break;
        case 6:
            ss_new = SS * 2;
            break;
        case 7:
            ss_new = 307 * SS / 128;
            break;
        default:
            ss_new = SS;
        }
        if (ss_new < 127) ss_new = 127;
        if (ss_new > 24576) ss_new = 24576;
        return (ss_new);
    }
    
    private int decode (int code)
    {
        int E, samp, SS;

        SS = index;
        E = SS / 8;
        if ((code & 1) != 0) E += (SS / 4);
        if ((code & 2) != 0) E += (SS / 2);
        if ((code & 4) != 0) E += (SS);
        if ((code & 8) != 0) E = -E;
        samp = last + E;
        if (samp > 32767) samp = 32767;
        if (samp < -32768) samp = -32768;
        last = samp;
        index = adjust (code, SS);
        return (last);
    }
    
    private int encode (int samp)
    {
        int E, SS, code;

        SS = index;
        code = 0;

        if ((E = samp - last) < 0) {
            code |= 8;
        }

        if (E < 0) E = -E;

        // Take step 127, last 0 and input 200. E is 200, so bit 4 is set and 73 remains; 73 ≥ 63
        // sets bit 2; 10 < 31 leaves bit 1 clear, giving code 6.
        if (E >= SS) {
            code |= 4;
            E -= SS;
        }

        if (E >= (SS/2)) {
            code |= 2;
            E -= (SS/2);
        }

        if (E >= (SS/4)) {
            code |= 1;
        }

        // Code 6 rebuilds 15+63+127 = 205 as the next predictor, and the step becomes 254.
        last = decode (code);

        return (code);
    }
}
