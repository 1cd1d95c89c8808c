package com.belvelix.ogm;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runs in two hops, once: the scheduler fires it, it hands itself to the executor, and the
 * executor's call runs the task.
 */
public final class ExecutorTask<V> extends ListenableFutureTask {

	public final Executor executor;

	public boolean dispatched;

	public ExecutorTask(SchedulerExecutor scheduler, Executor executor, Runnable task) {
		super(scheduler, task, null);
		this.executor = Objects.requireNonNull(executor);
	}

	public ExecutorTask(SchedulerExecutor scheduler, Executor executor, Callable<V> task) {
		super(scheduler, task);
		this.executor = Objects.requireNonNull(executor);
	}

	@Override
	public final void run() {
		// Second call, from the executor: run the task itself.
		if (dispatched) {
			super.run();
			return;
		}
		// Set before the hand-off, so an executor that runs the task at once on this thread takes
		// the branch above.
		dispatched = true;
		try {
			executor.execute(this);
		} catch (Throwable t) {
			// A rejected hand-off fails the future instead of dropping it.
			super.setException(t);
		}
	}

}
