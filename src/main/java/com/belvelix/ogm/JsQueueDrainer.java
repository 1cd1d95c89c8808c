/*
 * Moves queued scripts from the controller into the shown challenge view's WebView. It stops once
 * another drainer has replaced it, the shown view has changed or the queue stays empty. Before
 * exiting it rechecks that the queue is empty under the controller's write lock, and in the
 * finally block it clears pendingTask only if that still points to this drainer.
 */
package com.belvelix.ogm;

import com.belvelix.ogm.antifraud.AntiFraudController;

public final class JsQueueDrainer implements Runnable {
	
	public final ChallengeView session;
	public final AntiFraudController owner;
	
	public JsQueueDrainer(AntiFraudController owner, ChallengeView session) {
		this.owner = owner;
		this.session = session;
	}
	
	@Override
	public final void run() {
		try {
			run:
			while (true) {
				while (true) {
					// 判断本实例是否仍为唯一正在执行的队列排水任务
					if (owner.pendingTask.get() != this) {
						break run;
					}
					// Scripts are meant for this session's view, so nothing is run once a
					// different view is shown.
					if (session != owner.shownView()) {
						break run;
					}
					String script = owner.pendingRequests.poll();
					if (script == null) {
						break;
					}
					session.webView.evaluateJavascript(script, null);
				}
				var writeLock = owner.lock.writeLock();
				writeLock.lock();
				try {
					// If a script arrived after the inner loop saw an empty queue, the outer loop
					// drains again instead of exiting.
					if (owner.pendingRequests.isEmpty()) {
						break run;
					}
				} finally {
					writeLock.unlock();
				}
			}
		} finally {
			// compareAndSet keeps this drainer from clearing a newer one that has already taken
			// over.
			owner.pendingTask.compareAndSet(this, null);
		}
		
	}
	
}
