/*
 * Fixed-rate spacing: each run is planned period ms after the previous planned time, not after the
 * run ends, so 1000 with period 250 gives 1250 however long the run took.
 */
package com.belvelix.ogm;

import com.google.common.base.Preconditions;

public final class FixedRateTask extends DelayedListenableTask {

	public final long period;

	public FixedRateTask(SchedulerExecutor scheduler, Runnable task, long initialDelay, long period) {
		super(scheduler, task, initialDelay);
		Preconditions.checkArgument(period >= 0);
		this.period = period;
	}

	@Override
	public final long computeNextRunMillis() {
		return nextRunMillis + period;
	}

}
