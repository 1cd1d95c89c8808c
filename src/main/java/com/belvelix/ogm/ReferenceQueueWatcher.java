/*
 * Waits on a reference queue and tears the OriginMobile instance down once a reference is
 * enqueued.
 */
package com.belvelix.ogm;

import java.lang.ref.ReferenceQueue;

public final class ReferenceQueueWatcher implements Runnable {

	public final ReferenceQueue queue;
	public final OriginMobile mobile;

	public ReferenceQueueWatcher(OriginMobile mobile) {
		this.mobile = mobile;
		this.queue = new ReferenceQueue();
	}

	@Override
	public final void run() {
		while (true) {
			try {
				this.queue.remove();
			} catch (InterruptedException ex) {
				// An interrupt is ignored while the context is still set; otherwise the teardown
				// below runs.
				if (this.mobile.context.get() != null)
					continue;
			}
			// Teardown runs once and the loop then ends.
			OriginMobile.teardown(this.mobile);
			return;
		}
	}

}
