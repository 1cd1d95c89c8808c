/*
 * FutureTask tied to a SchedulerExecutor that also acts as a Guava ListenableFuture. On completion
 * it decrements the scheduler's pending count and runs its listeners, so a shut-down scheduler
 * terminates when its last task finishes.
 */
package com.belvelix.ogm;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

public class ListenableFutureTask extends FutureTask implements ListenableFuture {

	public final SchedulerExecutor scheduler;
	/**
	 * Callbacks registered through addListener; a callback added after completion runs right away.
	 */
	public final ExecutionList listeners;

	@Override
	public final void done() {
		// State 1 is shutdown, so the last task to finish after shutdown moves the scheduler to
		// terminated. The read lock keeps shutdown, which takes the write lock, from changing the
		// state during the check.
		if (scheduler.pendingCount.decrementAndGet() == 0) {
			Lock lock = scheduler.stateLock.readLock();
			lock.lock();
			try {
				if (scheduler.state == 1) {
					scheduler.terminate();
				}
			} finally {
				lock.unlock();
			}
		}
		// Listeners run after the count update, so a callback already sees the scheduler
		// terminated if this was its last task.
		listeners.execute();
	}

	public ListenableFutureTask(SchedulerExecutor scheduler, Runnable task, Object result) {
		super(Objects.requireNonNull(task), result);
		this.listeners = new ExecutionList();
		this.scheduler = scheduler;
	}

	public ListenableFutureTask(SchedulerExecutor scheduler, Callable callable) {
		super(Objects.requireNonNull(callable));
		this.listeners = new ExecutionList();
		this.scheduler = scheduler;
	}

	@Override
	public final void addListener(Runnable callback, Executor dispatchExecutor) {
		listeners.add(callback, dispatchExecutor);
	}

}
