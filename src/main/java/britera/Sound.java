/*
 * Sound interface with no behaviour: every method body is empty, and InitSound reports 0, so
 * callers run without audio.
 */
package britera;

/**
 * サウンド再生関連のクラス.<br>この実装ではサウンドを鳴らさない.
 */
class Sound
{
	/**
	 * サウンドの初期化.
	 *
	 * @return 常に0
	 */
	public int InitSound(int mode) {
		return 0;
	}

	/** サウンド関連の処理を終了する. */
	public void TrashSound()
	{
	}

	/** PSGチャネルの変更. */
	public void write_psg(int port)
	{
	}

	private int mseq(long[] dwMseqRegPtr) {
		return 0;
	}

	/**
	 * Accepts wave data and returns at once.
	 */
	public void WriteSoundData(long[] waveptr, int flag, long sample_count)
	{
	}

	public void WriteBuffer(long[] src, int chofs, long chlen)
	{
	}
}
