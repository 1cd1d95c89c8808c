/*
 * Base for repeating scheduled tasks. It keeps the next run time, runs the body without completing
 * the future, asks the subclass for the following time and re-posts itself through the scheduler.
 * getDelay and compareTo are derived from that time, so subclasses only decide the spacing.
 */
package com.belvelix.ogm;

import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public abstract class DelayedListenableTask extends ListenableFutureTask implements ListenableScheduledFuture {

	/**
	 * Absolute SystemClock.uptimeMillis() time of the next run; uptime 10000 with timerDelay 500
	 * gives 10500.
	 */
	public long nextRunMillis;

	public DelayedListenableTask(SchedulerExecutor scheduler, Runnable task, long timerDelay) {
		super(scheduler, Objects.requireNonNull(task), null);
		Preconditions.checkArgument(timerDelay >= 0);
		this.nextRunMillis = SystemClock.uptimeMillis() + timerDelay;
	}

	public abstract long computeNextRunMillis();

	@Override
	public void run() {
		// runAndReset returns false when the body threw or the future was cancelled, which ends
		// the repetition.
		if (!super.runAndReset())
			return;
		long nextRun = computeNextRunMillis();
		try {
			// reenqueue is true so the scheduler's pending count is not raised again;
			// nextRunMillis moves only after a successful post, and a rejection by a shut-down
			// scheduler cancels this future.
			scheduler.enqueue(this, nextRun, true);
			nextRunMillis = nextRun;
		} catch (RejectedExecutionException ex) {
			super.cancel(false);
		}
	}

	@Override
	public final long getDelay(TimeUnit unit) {
		// Negative once the run time has passed.
		return unit.convert(nextRunMillis - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public final int compareTo(Object obj) {
		Delayed o = (Delayed) obj;
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
	}

}
