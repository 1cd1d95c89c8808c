package com.belvelix.ogm;

import android.os.SystemClock;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on background daemon threads, several at a time, because background tasks wait on
 * each other.
 */
public final class TimerExecutor extends SchedulerExecutor {

	public final ScheduledThreadPoolExecutor timer;

	public TimerExecutor() {
		// Core size 8 is also the thread limit: a ScheduledThreadPoolExecutor never grows past its
		// core threads.
		this.timer = new ScheduledThreadPoolExecutor(8, runnable -> {
			Thread thread = new Thread(runnable, "pg-ogm-background");
			// Daemon threads do not keep the JVM running.
			thread.setDaemon(true);
			return thread;
		});
		// Idle threads end, so an unused executor holds no threads.
		this.timer.setKeepAliveTime(10, TimeUnit.SECONDS);
		this.timer.allowCoreThreadTimeOut(true);
	}

	@Override
	public final boolean postTask(ListenableFutureTask task, long triggerTime) {
		// Zero means immediate; other values are absolute uptimeMillis times, turned into one
		// wait here.
		long delay = triggerTime == 0 ? 0 : triggerTime - SystemClock.uptimeMillis();
		try {
			// Trigger 10300 at uptime 10000 waits 300 ms; a trigger already past gives a negative
			// delay, which runs at once.
			timer.schedule(task, delay, TimeUnit.MILLISECONDS);
			return true;
		} catch (RejectedExecutionException ex) {
			// Rejected once shut down; the caller learns of it through false.
			return false;
		}
	}

	@Override
	public final void terminate() {
		super.terminate();
		// Under the executor's default policy, delayed tasks already queued still run after
		// shutdown; later posts are rejected.
		timer.shutdown();
	}

}
