/*
 * Repeating task that works in two phases. On the scheduler it hands itself to the executor; on
 * the executor it runs the real task and re-posts itself. The FutureTask body is an empty lambda,
 * so runAndReset only checks for cancellation and the work lives in task.
 */
package com.belvelix.ogm;

import android.os.SystemClock;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ExecutorDelayedTask extends DelayedTask {

	public final Executor executor;
	public final Runnable task;

	/**
	 * Tells run() which phase it is in: false on the scheduler, true once handed to the executor.
	 */
	public boolean dispatched;

	public ExecutorDelayedTask(SchedulerExecutor scheduler, TimerExecutor executor, Runnable task, long timerDelay,
			long executionDelay) {
		super(scheduler, () -> {
		}, timerDelay, executionDelay);
		this.executor = Objects.requireNonNull(executor);
		this.task = Objects.requireNonNull(task);
	}

	@Override
	public final void run() {
		if (!super.runAndReset())
			return;
		try {
			if (dispatched) {
				dispatched = false;
				task.run();
				// The next run is measured from the end of task, for example ending at 20000 with
				// delay 3000 posts for 23000.
				long nextRun = SystemClock.uptimeMillis() + super.delay;
				try {
					scheduler.enqueue(this, nextRun, true);
					nextRunMillis = nextRun;
				} catch (RejectedExecutionException ex) {
					super.cancel(false);
				}
			} else {
				dispatched = true;
				executor.execute(this);
			}
		} catch (Throwable t) {
			// A failure in task or in the hand-off completes the future exceptionally, which stops
			// the repetition.
			super.setException(t);
		}
	}

}
