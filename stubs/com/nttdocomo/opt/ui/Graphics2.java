// Stand-in for the phone's DoJa runtime (not the real platform): the optional Graphics with syncUnlock.
package com.nttdocomo.opt.ui;

import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Graphics;

public class Graphics2 extends Graphics {
	private static final long TICK = 1000000000L / 60;

	public Graphics2(Canvas canvas) {
		super(canvas);
	}

	/** Unlocks, then waits for the next 1/60 s tick. */
	public int syncUnlock(int n) {
		unlock(true);
		long now = System.nanoTime();
		long wait = TICK - now % TICK;
		try {
			Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		} catch (InterruptedException e) {
		}
		return 1;
	}
}
