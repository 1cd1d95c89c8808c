/*
 * Pairs a ListenableFutureTask with the absolute time it was queued for. Every future call is
 * forwarded to the task, and the scheduled-future methods are answered from that time.
 */
package com.belvelix.ogm;

import android.os.SystemClock;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot task queued for triggerTime, an absolute SystemClock.uptimeMillis value.
 */
public final class DelayedFuture extends ForwardingListenableFuture implements ListenableScheduledFuture {

	public final ListenableFutureTask task;
	public final long triggerTime;

	public DelayedFuture(ListenableFutureTask task, long triggerTime) {
		this.task = task;
		this.triggerTime = triggerTime;
	}

	@Override
	protected final ListenableFuture delegate() {
		return task;
	}

	@Override
	public final long getDelay(TimeUnit unit) {
		// Remaining time, negative once due: for triggerTime 5000 and now 4200 it gives 800 ms.
		return unit.convert(triggerTime - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public final int compareTo(Object obj) {
		Delayed o = (Delayed) obj;
		// Orders by remaining delay, so the earliest trigger sorts first.
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
	}

}
