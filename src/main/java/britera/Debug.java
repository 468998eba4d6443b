/*
 * Records CPU register snapshots for debugging, and prints them on request. The snapshots go into
 * a static ring of 16 slots: addDebugMessage writes to the slot at cycleCount and then advances
 * it. printDebugMessage walks the whole ring from that slot, which holds the oldest entry once the
 * ring has filled. The TRACE overloads have empty bodies, so calls to them produce no output.
 */
package britera;

public class Debug
{
	public void TRACE(String msg)
	{
	}
	public void TRACE(String msg, int i)
	{
	}
	public void TRACE(String msg, int i, int j)
	{
	}
	public void TRACE(String msg, int i, int j, int k)
	{
	}

	/**
	 * Must stay a power of two, because addDebugMessage wraps the index with the mask BUF_N-1
	 * rather than a modulo.
	 */
	private static final int BUF_N	= 16;
	private static int[] buf_I		= new int[BUF_N];
	private static int[] buf_PC		= new int[BUF_N];
	private static int[] buf_A		= new int[BUF_N];
	private static int[] buf_P		= new int[BUF_N];
	private static int[] buf_X		= new int[BUF_N];
	private static int[] buf_Y		= new int[BUF_N];
	private static int[] buf_S		= new int[BUF_N];
	private static int[] buf_USER	= new int[BUF_N];
	private static int cycleCount = 0;

	public static void addDebugMessage(int I, int PC, int A, int P, int X, int Y, int S, int USER)
	{
		buf_I[cycleCount]		= I;
		buf_PC[cycleCount]		= PC;
		buf_A[cycleCount]		= A;
		buf_P[cycleCount]		= P;
		buf_X[cycleCount]		= X;
		buf_Y[cycleCount]		= Y;
		buf_S[cycleCount]		= S;
		buf_USER[cycleCount]	= USER;
		// For example, slot 15 gives (15+1) & 15 = 0, so the next write overwrites the oldest
		// entry.
		cycleCount = (cycleCount+1) & (BUF_N-1);
	}

	public static void printDebugMessage()
	{
		// After exactly BUF_N steps, cycleCount is back at the value it started with, so printing
		// does not disturb where the next write goes.
		for (int n = 0; n < BUF_N; n++) {
			System.out.println(
				"I=0x" + Integer.toHexString(buf_I[cycleCount]) + " PC=" + buf_PC[cycleCount]
				+ " A=" + buf_A[cycleCount] + " P=" +  buf_P[cycleCount] +
				" X=" + buf_X[cycleCount] + " Y=" + buf_Y[cycleCount] +
				" S=" + buf_S[cycleCount]
			);
			cycleCount = (cycleCount+1) % (BUF_N);
		}
	}
}
