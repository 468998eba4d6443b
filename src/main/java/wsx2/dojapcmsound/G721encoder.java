/*
 * Encodes 16-bit linear PCM samples one at a time into 4-bit ITU-T G.721 ADPCM codes. encode runs
 * g721_encoder on one shared state: the pole and zero predictors form an estimate, step_size gives
 * the adaptive scale, and quantize turns the difference into a code. reconstruct then rebuilds the
 * quantized difference, and update adapts the coefficients, scale factors and history for the next
 * sample. Samples must therefore arrive in stream order, and initState restores the starting state
 * between streams.
 */
package wsx2.dojapcmsound;

class G721encoder
{
	/**
	 * This is the adaptive state carried from sample to sample; dq and sr hold the last six
	 * differences and two reconstructed samples in the packed float form built by update.
	 */
	class g72x_state
	{
		 long yl;
		 int yu;
		 int dms;
		 int dml;
		 int ap;
		 int[] a = new int[2];
		 int[] b = new int[6];
		 int[] pk = new int[2];
		 short[] dq = new short[6];
		 short[] sr = new short[2];
	}

	/**
	 * Running quan over this table gives the bit length of values 0..16383; for example, 100 gives
	 * 7 and 0 gives 0.
	 */
	private int[] power2 = {1,2,4,8,16,32,64,128,256,512,1024,2048,4096,8192,16384};
	/**
	 * These are the decision levels in the log domain; quan returns how many of them are at or
	 * below the normalised difference.
	 */
	private int[] qtab_721 = { -124, 80, 178, 246, 300, 349, 400};
	/* Maps a code word to the log of the quantized difference magnitude */
	private int[] _dqlntab = {-2048, 4, 135, 213, 273, 323, 373, 425, 425, 373, 323, 273, 213, 135,
	4, -2048};
	/**
	 * Scale-factor targets per code, which update uses to move yu.
	 */
	private int[] _witab = {-384, 576, 1312, 2048, 3584, 6336, 11360, 35904, 35904, 11360, 6336,
	3584, 2048, 1312, 576, -384};
	/**
	 * Per-code weights for the dms and dml averages; the constructor fills them, and codes 0..2
	 * and 13..15 stay 0.
	 */
	private int[] _fitab = new int[16];
	private g72x_state stat;

	private int predictor_zero(g72x_state state_ptr)
	{
		int i;
		int sezi;

		// The zero-predictor estimate is the sum of six products of coefficient and stored
		// difference.
		sezi = fmult(state_ptr.b[0] >> 2, state_ptr.dq[0]);
		for (i = 1; i < 6; i++) /* ACCUM */
			sezi += fmult(state_ptr.b[i] >> 2, state_ptr.dq[i]);
		return (sezi);
	}

	private int predictor_pole(g72x_state state_ptr)
	{
		// The pole-predictor estimate combines the two stored reconstructed samples.
		return (fmult(state_ptr.a[1] >> 2, state_ptr.sr[1]) +
				fmult(state_ptr.a[0] >> 2, state_ptr.sr[0]));
	}

	private int step_size(g72x_state state_ptr)
	{
		int y, dif, al;

		// Once ap reaches 256, the fast factor yu is used alone. Below that, y moves from the slow
		// factor yl >> 6 toward yu by al/64. In the initial state 34816 >> 6 = 544 = yu, so y is
		// 544.
		if (state_ptr.ap >= 256)
			return (state_ptr.yu);
		else
		{
			y = (int) (state_ptr.yl >> 6);
			dif = state_ptr.yu - y;
			al = state_ptr.ap >> 2;
			if (dif > 0) y += (dif * al) >> 6;
			else if (dif < 0) y += (dif * al + 0x3F) >> 6;
			return (y);
		}
	}

	private int fmult(int an, int srn)
	{
		int anmag, anexp, anmant;
		int wanexp, wanmant, retval;

		// srn packs a 4-bit exponent in bits 6..9 and a 6-bit mantissa in bits 0..5. The magnitude
		// of an is normalised to a 6-bit mantissa through quan (0 uses 32), the exponents are
		// added, and the sign comes from the XOR of the two inputs.
		anmag = (an > 0) ? an : ((-an) & 0x1FFF);
		anexp = quan(anmag, power2) - 6;
		anmant = (anmag == 0) ? 32 :
		((anexp >= 0) ? (anmag >> anexp) : (anmag << -anexp));
		wanexp = anexp + ((srn >> 6) & 0xF) - 13;
		wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		retval = (wanexp >= 0) ? ((wanmant << (wanexp)) & 0x7FFF) :
		(wanmant >> (-wanexp));
		return (((an ^ srn) < 0) ? -retval : retval);
	}

	private int quan(int val, int[] table)
	{
		// Returns the index of the first entry greater than val, or the table length when there is
		// none.
		int i;
		int size=table.length;

		for (i = 0; i < size; i++)
			if (val < table[i])
				break;
		return (i);
	}

	private int quantize(int d,/* Raw difference signal sample*/int y/* Step size multiplier*/)
	{
		int i;
		int exp, mant, dl, dln;
		int dqm = Math.abs(d);
		// |d| becomes a log value with a 7-bit fraction, from which y/4 is subtracted. Negative d
		// gives 15 - i (8..15), and non-negative d with i 0 gives 15; codes 8..15 have bit 3 set,
		// which reconstruct receives as its sign.
		exp = quan(dqm >> 1, power2);
		mant = ((dqm << 7) >> exp) & 0x7F; /* Fractional portion. */
		dl = (exp << 7) + mant; /* Logarithmic result. */
		dln = dl - (y >> 2); /* Equivalent 4-bit value. */
		i = quan(dln, qtab_721);
		if (d < 0) /* take 1's complement. */
			return ((qtab_721.length << 1) + 1 - i);
		else if (i == 0)
			return ((qtab_721.length << 1) + 1);
		else
			return (i);

	}

	private int reconstruct(int sign, int dqln, int y)
	{
		int dql, dex, dqt, dq;
		dql = dqln + (y >> 2); /* quantized log difference */
		// A negative log result means zero magnitude. Otherwise bits 7..10 of dql are the exponent
		// and the low 7 bits the fraction; for example, dql 512 gives dex 4, dqt 128 and dq 16384
		// >> 10 = 16. Negative results are returned offset by -0x8000.
		if (dql < 0)
		{
			return ((sign != 0) ? -0x8000 : 0);
		} else
		{/* anti-log to obtain reconstructed difference signal */
			dex = (dql >> 7) & 15;
			dqt = 128 + (dql & 127);
			dq = (dqt << 7) >> (14 - dex);
			return ((sign != 0) ? (dq - 0x8000) : dq);
		}
	}

	private void update(int y, int code, int dq, int sr, int dqsez, g72x_state state_ptr)
	{
		int cnt;
		int mag, exp;
		int a2p = 0;
		int a1ul;
		int pks1;
		int fa1;
		int pk0;

		pk0 = (dqsez < 0) ? 1 : 0; /* needed in updating predictor poles */

		mag = dq & 0x7FFF; /* prediction difference magnitude */
		int wi = _witab[code];
		int fi = _fitab[code];
		// The fast scale factor moves 1/32 of the way toward the code's target and is kept within
		// 544..5120, and yl then follows yu through a 1/64 low-pass.
		state_ptr.yu = y + ((wi - y) >> 5);
		if (state_ptr.yu < 544) /* MTH */
			state_ptr.yu = 544;
		else if (state_ptr.yu > 5120) /* UTH */
			state_ptr.yu = 5120;

		state_ptr.yl += state_ptr.yu + ((-state_ptr.yl) >> 6);

		pks1 = pk0 ^ state_ptr.pk[0];

		/* UPA2 */
		a2p = state_ptr.a[1] - (state_ptr.a[1] >> 7);

		// a2 gains a term from the sign agreement of dqsez with the last two values, and it is
		// then limited to -12288..12288.
		if (dqsez != 0)
		{
			fa1 = (pks1 != 0) ? state_ptr.a[0] : -state_ptr.a[0];
			if (fa1 < -8191) /* a2p = function of fa1 */
				a2p -= 0x100;
			else if (fa1 > 8191)
				a2p += 0xFF;
			else
				a2p += (fa1 >> 5);
			if ((pk0 ^ state_ptr.pk[1]) != 0) /* LIMC */
					{
				if (a2p <= -12160)
					a2p = -12288;
				else if (a2p >= 12416)
					a2p = 12288;
				else
					a2p -= 0x80;
			} else if (a2p <= -12416)
				a2p = -12288;
			else if (a2p >= 12160)
				a2p = 12288;
			else
				a2p += 0x80;
		}

		/* TRIGB and DELAY */
		state_ptr.a[1] = a2p;
		/* UPA1 */
		state_ptr.a[0] -= state_ptr.a[0] >> 8;
		if (dqsez != 0)
		{
			if (pks1 == 0)
				state_ptr.a[0] += 192;
			else
				state_ptr.a[0] -= 192;
		}
		/* LIMD */
		a1ul = 15360 - a2p;
		// a1 is kept within plus or minus (15360 - a2).
		if (state_ptr.a[0] < -a1ul)
			state_ptr.a[0] = -a1ul;
		else if (state_ptr.a[0] > a1ul)
			state_ptr.a[0] = a1ul;

		/* UPB : update b[] */
		for (cnt = 0; cnt < 6; cnt++)
		{
			// Each zero coefficient decays by 1/256 and, when dq is non-zero, moves by 128 up if
			// its sign matches the stored difference and down if not.
			state_ptr.b[cnt] -= state_ptr.b[cnt] >> 8;
			if ((dq & 0x7FFF) != 0)
			{ /* XOR */
				if ((dq ^ state_ptr.dq[cnt]) >= 0)
					state_ptr.b[cnt] += 128;
				else
					state_ptr.b[cnt] -= 128;
			}
		}

		for (cnt = 5; cnt > 0; cnt--)
			state_ptr.dq[cnt] = state_ptr.dq[cnt - 1];
		/* FLOAT A */
		if (mag == 0)
			state_ptr.dq[0] = (short) ((dq >= 0) ? 32 : 64544);
		else
		{
			exp = quan(mag, power2);
			state_ptr.dq[0] = (short) ((dq >= 0) ? ((exp << 6) + ((mag << 6) >> exp)) : ((exp << 6)
					+ ((mag << 6) >> exp) - 1024));
		}

		state_ptr.sr[1] = state_ptr.sr[0];
		/* FLOAT B */
		if (sr == 0)
			state_ptr.sr[0] = 32;
		else if (sr > 0)
		{
			exp = quan(sr, power2);
			// The packed value is the exponent times 64 plus a 6-bit mantissa, and negative inputs
			// subtract 1024.
			state_ptr.sr[0] = (short) ((exp << 6) + ((sr << 6) >> exp));
		} else if (sr > -32768)
		{
			mag = -sr;
			exp = quan(mag, power2);
			state_ptr.sr[0] = (short) ((exp << 6) + ((mag << 6) >> exp) - 1024);
		} else
			state_ptr.sr[0] = -992;

		/* DELAY A */
		state_ptr.pk[1] = state_ptr.pk[0];
		state_ptr.pk[0] = pk0;

		/* DELAY DM */
		state_ptr.dms += (fi - state_ptr.dms) >> 5;
		state_ptr.dml += ((fi << 2) - state_ptr.dml) >> 7;

		// ap moves toward 512 when the scale is small or the short and long averages of fi differ
		// by at least an eighth of dml; otherwise it decays toward 0.
		if (y < 1536)
			state_ptr.ap += (0x200 - state_ptr.ap) >> 4;
		else if (Math.abs((state_ptr.dms << 2) - state_ptr.dml) >= (state_ptr.dml >> 3))
			state_ptr.ap += (0x200 - state_ptr.ap) >> 4;
		else
			state_ptr.ap += (-state_ptr.ap) >> 4;

	}

	private int g721_encoder(int sl /* Input linear sample*/,g72x_state state_ptr )
	{

		int i;

		/* linear input */
		sl >>= 2; /* scale to 14 bits */

		int sezi = predictor_zero(state_ptr);
		int sez = sezi >> 1;
		int se = (sezi + predictor_pole(state_ptr)) >> 1;
		/* estimated signal */
		int d = sl - se;
		/* d  = estimation difference */


		/* quantization */

		int y = step_size(state_ptr);
		i = quantize(d, y);

		/* reconstruction */
		int dq = reconstruct(i & 8, _dqlntab[i], y);

		// dq carries its sign as a -0x8000 offset, so its low 14 bits give the magnitude to
		// subtract.
		int sr = (dq < 0) ? (se - (dq & 0x3FFF)) : se + dq;/* reconst. signal */
		// dqsez is the reconstructed signal plus the zero-predictor part minus the estimate, and
		// its sign drives the pole update.
		int dqsez = sr + sez - se;

		/* pole-zero adaption */
		update(y, i, dq, sr, dqsez, state_ptr);
		return i;
	}

	private void g72x_init_state(g72x_state state_ptr)
	{
		int cnta;
		state_ptr.yl = 34816;
		state_ptr.yu = 544;
		state_ptr.dms = 0;
		state_ptr.dml = 0;
		state_ptr.ap = 0;
		for (cnta = 0; cnta < 2; cnta++)
		{
			state_ptr.a[cnta] = 0;
			state_ptr.pk[cnta] = 0;
			state_ptr.sr[cnta] = 32;
		}
		for (cnta = 0; cnta < 6; cnta++)
		{
			state_ptr.b[cnta] = 0;
			state_ptr.dq[cnta] = 32;
		}
	}

	public G721encoder()
	{
		// Entries not set here stay 0.
		_fitab[3]= 512;
		_fitab[4]= 512;
		_fitab[5]= 512;
		_fitab[6]= 1536;
		_fitab[7]= 3584;
		_fitab[8]= 3584;
		_fitab[9]= 1536;
		_fitab[10]= 512;
		_fitab[11]= 512;
		_fitab[12]= 512;
		stat=new g72x_state();
		g72x_init_state(stat);
	}

	/**
	 * 1サンプルをLinear 16bitで受け取り、G.721の4bit符号にエンコードして返します。
	 * @param sample
	 * @return
	 */
	public int encode(int sample)
	{
		return g721_encoder(sample, stat);
	}

	/**
	 * エンコーダの状態を初期化(リセット)します。
	 */
	public void initState()
	{
		g72x_init_state(stat);
	}

}
