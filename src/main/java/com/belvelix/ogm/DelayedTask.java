package com.belvelix.ogm;

import android.os.SystemClock;

import com.google.common.base.Preconditions;

/**
 * Repeats with fixed delay: each run is timed from when the previous one finished.
 */
public class DelayedTask extends DelayedListenableTask {

	public final long delay;

	public DelayedTask(SchedulerExecutor scheduler, Runnable task, long initialDelay, long delay) {
		super(scheduler, task, initialDelay);
		Preconditions.checkArgument(delay >= 0);
		this.delay = delay;
	}

	@Override
	public long computeNextRunMillis() {
		// Timed from the end of a run: with delay 100, a run ending at uptime 5000 runs next at
		// 5100.
		return SystemClock.uptimeMillis() + delay;
	}

}
