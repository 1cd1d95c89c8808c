/*
 * Base executor that provides Guava's ListeningScheduledExecutorService on top of an abstract
 * postTask. Every submission passes through enqueue, which posts only while running and counts
 * accepted tasks; ListenableFutureTask.done counts them back down. State goes from 0 (running) to
 * 1 (shutdown) in shutdown, then to 2 (terminated) once the count is zero, which releases the
 * latch used by awaitTermination. Repeating tasks re-post with reenqueue true, so each one counts
 * once for its whole life.
 */
package com.belvelix.ogm;

import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.belvelix.ogm.util.Sync;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public abstract class SchedulerExecutor extends AbstractExecutorService implements ListeningScheduledExecutorService {

	//states: running, shutdown, terminated
	public final ReadWriteLock stateLock;
	/**
	 * Accepted tasks not yet done; a repeating task counts as one until it completes.
	 */
	public final AtomicInteger pendingCount;
	/**
	 * Released exactly once, by terminate.
	 */
	public final CountDownLatch terminationLatch;
	public int state;

	public SchedulerExecutor() {
		this.stateLock = Sync.newReadWriteLock();
		this.pendingCount = new AtomicInteger();
		this.terminationLatch = new CountDownLatch(1);
		this.state = 0;
	}

	public final void enqueue(ListenableFutureTask task, long triggerTime, boolean reenqueue) {
		Lock lock = stateLock.readLock();
		lock.lock();
		try {
			// A post that fails, for example on a looper that has quit, is rejected like one after
			// shutdown and is not counted.
			if (state == 0 && postTask(task, triggerTime)) {
				if (!reenqueue)
					pendingCount.getAndIncrement();
			} else {
				throw new RejectedExecutionException();
			}
		} finally {
			lock.unlock();
		}
	}

	public abstract boolean postTask(ListenableFutureTask task, long triggerTime);

	/**
	 * Releases threads in awaitTermination, then marks the state terminated; called from shutdown
	 * or from the last task's done().
	 */
	public void terminate() {
		assert state == 1;
		terminationLatch.countDown();
		state = 2;
	}

	@Override
	public final void shutdown() {
		Lock lock = stateLock.writeLock();
		lock.lock();
		try {
			// Repeated shutdown calls do nothing.
			if (state != 0)
				return;
			state = 1;
			// With nothing pending, termination happens at once; otherwise the last task's done()
			// performs it.
			if (pendingCount.get() == 0)
				terminate();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final List shutdownNow() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean isShutdown() {
		Lock lock = stateLock.readLock();
		lock.lock();
		try {
			return state != 0;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final boolean isTerminated() {

		final int terminatedState = 2;
		Lock lock = stateLock.readLock();
		lock.lock();
		try {
			return state == terminatedState;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public final boolean awaitTermination(long millis, TimeUnit tu) {
		try {
			// Returns false on timeout; an interrupt is rethrown unchanged through sneakyThrow, so
			// callers still see the InterruptedException itself.
			return terminationLatch.await(millis, tu);
		} catch (InterruptedException ex) {
			throw SchedulerExecutor.<RuntimeException>sneakyThrow(ex);
		}
	}

	@Override
	public final ListenableFuture submit(Callable callable) {
		ListenableFutureTask future = new ListenableFutureTask(this, callable);
		// Trigger time 0 asks the back end to run the task as soon as possible.
		enqueue(future, 0, false);
		return future;
	}

	@Override
	public final ListenableFuture submit(Runnable task, Object result) {
		ListenableFutureTask future = new ListenableFutureTask(this, task, result);
		enqueue(future, 0, false);
		return future;
	}

	@Override
	public final ListenableFuture submit(Runnable task) {
		return submit(task, null);
	}

	@Override
	public final void execute(Runnable task) {
		submit(task, null);
	}

	@Override
	public final ListenableScheduledFuture schedule(Runnable task, long millis, TimeUnit unit) {
		return scheduleTask(new ListenableFutureTask(this, task, null), millis, unit);
	}

	public final ListenableScheduledFuture schedule(Callable callable, long millis,
			TimeUnit unit) {
		return scheduleTask(new ListenableFutureTask(this, callable), millis, unit);
	}

	@Override
	public final ListenableScheduledFuture scheduleAtFixedRate(Runnable task, long initialDelay, long period,
			TimeUnit unit) {
		DelayedListenableTask scheduledTask = new FixedRateTask(this, task, unit.toMillis(initialDelay),
				unit.toMillis(period));
		// nextRunMillis already holds the absolute first-run time, so it serves directly as the
		// trigger.
		enqueue(scheduledTask, scheduledTask.nextRunMillis, false);
		return scheduledTask;
	}

	@Override
	public final ListenableScheduledFuture scheduleWithFixedDelay(Runnable task, long initialDelay, long delay,
			TimeUnit unit) {
		// Spacing comes from DelayedTask, while fixed rate uses FixedRateTask above.
		DelayedListenableTask scheduledTask = new DelayedTask(this, task, unit.toMillis(initialDelay),
				unit.toMillis(delay));
		enqueue(scheduledTask, scheduledTask.nextRunMillis, false);
		return scheduledTask;
	}

	/**
	 * Turns a relative delay into an absolute uptime trigger, for example uptime 5000 with 2
	 * seconds gives 7000. It then wraps the task in a DelayedFuture. If enqueue rejects the task,
	 * the exception propagates and no future is returned.
	 */
	public final DelayedFuture scheduleTask(ListenableFutureTask task, long millis, TimeUnit unit) {
		long uptimeMillis = SystemClock.uptimeMillis();
		long triggerTime = uptimeMillis + unit.toMillis(millis);
		DelayedFuture future = new DelayedFuture(task, triggerTime);
		enqueue(task, triggerTime, false);
		return future;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
