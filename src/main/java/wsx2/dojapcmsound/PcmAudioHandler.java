/*
 * Base for device-specific PCM players. getPCMHandler picks a subclass by mode, writeSample
 * buffers samples in that subclass, and play asks getMld for a playable sound, plays it on one of
 * two presenters and clears the sample count. The presenters are static, so every handler shares
 * them and their volume.
 */
package wsx2.dojapcmsound;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaResource;
import com.nttdocomo.ui.MediaSound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public abstract class PcmAudioHandler
{

/** N505i対応モード */
public static final int MODE_N505i = 0;
/** SH252i対応モード */
public static final int MODE_SH252i = 1;
/** SA702i対応モード */
public static final int MODE_SA702i = 2;

protected static final AudioPresenter conap1 =AudioPresenter.getAudioPresenter();
protected static final AudioPresenter conap2 =AudioPresenter.getAudioPresenter();
protected final AudioPresenter ap1=conap1;
protected final AudioPresenter ap2=conap2;
protected AudioPresenter ap=ap1;

protected byte[] outbuf;

/**
 * Reset by clearSample; play does nothing while the count is 0.
 */
protected int bufferredSampleCount;

protected int sampleRate=8000;

protected PcmAudioHandler(){}

public static PcmAudioHandler getPCMHandler(int mode)
{
	switch(mode)
	{
	case MODE_N505i:
		return new PcmAudioHandler_N505i();
	case MODE_SH252i:
		return new PcmAudioHandler_SH252i();
	case MODE_SA702i:
		return new PcmAudioHandler_SA702i();
	default:
		// Unknown modes give null.
		return null;
	}
}

/**
 * プレイヤーの再生を開始します。音が終わるまで待つ機能はありません。<br /><br />
 * 再生後、バッファ済みのサンプルはクリアされます。
 */
public void play()
{
	if(bufferredSampleCount==0)return;
	// Presenters alternate, so the sound on the other presenter is not stopped.
	if(ap==ap1)ap=ap2;else ap=ap1;
	MediaSound mso = MediaManager.getSound(getMld());
	try
	{
		mso.use();
		ap.stop();
	}
	catch(Exception e)
	{
		// Errors from use or stop are printed, and the sound is still attached and played.
		System.out.println(e.toString());
	}
	MediaResource old=ap.getMediaResource();
	ap.setSound(mso);
	// The old resource is disposed only after setSound has replaced it.
	if(old!=null)old.dispose();
	ap.play();
	clearSample();
}

/**
 * プレイヤーの再生を停止します。
 */
public void stop()
{
	ap.stop();
}

/**
 * 再生のゲインを0(最小, 無音)～100(最大)で指定します。
 * @param vol ゲインの割合です。
 */
public void setVolume(int vol)
{
	if(vol<0||vol>100)return;
	ap1.setAttribute(4/* 音量 */, vol);
	ap2.setAttribute(4/* 音量 */, vol);
}

public abstract void writeSample(int data);

protected abstract byte[] getMld();

/**
 * バッファ済みのサンプルをクリアします。
 */
public void clearSample()
{
	bufferredSampleCount=0;
}

protected static byte[] loadLocalResouce(String location)
{
	int datasize = 0;
	// A single read call fills a 30000-byte buffer, and the method returns a copy sized to the
	// count read; an IOException yields an empty array.
	byte buf[] = new byte[30000];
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
		System.out.println(e.toString());
	}
	byte[] data = new byte[datasize];
	System.arraycopy(buf, 0, data, 0, data.length);
	return data;
}

/**
 * サンプリングレートを指定します。<br />
 * 未対応のサンプリング周波数は無視します。<br />
 * 設定時にバッファ済みのサンプルはクリアされます。
 * @param rate サンプリング周波数です。8000, 16000, 32000[Hz]を指定してください。
 */
public void setSampleRate(int rate)
{
	switch(rate)
	{
	case 8000:case 16000:case 32000:
		sampleRate=rate;clearSample();break;
	// Any other rate is ignored, and the buffered samples are kept.
	default:
	}
}
/**
 * サンプリングレートを取得します。
 * @return サンプリング周波数を返します。(8000, 16000, 32000)
 */
public int getSampleRate()
{
	return sampleRate;
}

}
