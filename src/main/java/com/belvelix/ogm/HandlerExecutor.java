/*
 * Scheduler back end that posts tasks to an Android Handler on the given Looper.
 */
package com.belvelix.ogm;

import android.os.Handler;
import android.os.Looper;

public final class HandlerExecutor extends SchedulerExecutor {
	
	public final Handler handler;
	
	public HandlerExecutor(Looper looper) {
		this.handler = new Handler(looper);
	}
	
	@Override
	public final boolean postTask(ListenableFutureTask task, long triggerTime) {
		boolean posted;
		// 0 means post now; any other value is an absolute uptimeMillis time, the clock that
		// postAtTime uses. A false result makes enqueue reject the task.
		if (triggerTime != 0) {
			posted = this.handler.postAtTime(task, triggerTime);
		} else {
			posted = this.handler.post(task);
		}
		return posted;
	}
	
}
