/*
 * Once a future has completed, calls the consumer exactly once, with (value, null) on success or
 * (null, error) on failure.
 */
package com.belvelix.ogm;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.belvelix.ogm.util.BiConsumer;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class FutureCallbackRunner implements Runnable {

	public final ListenableFuture future;
	public final BiConsumer consumer;

	public FutureCallbackRunner(ListenableFuture future, BiConsumer consumer) {
		this.future = Objects.requireNonNull(future);
		this.consumer = Objects.requireNonNull(consumer);
	}

	@Override
	public final void run() {
		Object r = null;
		try {
			// getDone expects a finished future; if it is not done, the IllegalStateException it
			// throws is passed to the consumer like any other failure.
			r = Futures.getDone(this.future);
		} catch (Throwable t) {
			if (t instanceof ExecutionException) {
				// Unwrapped so the consumer sees the task's own exception; a cancellation is
				// passed on as it is.
				t = t.getCause();
			}
			this.consumer.accept(null, t);
			return;
		}
		this.consumer.accept(r, null);
	}

}
