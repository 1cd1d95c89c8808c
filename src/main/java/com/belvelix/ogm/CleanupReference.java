/*
 * Phantom reference that carries a one-shot cleanup action, run when clear() is called.
 */
package com.belvelix.ogm;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class CleanupReference extends PhantomReference {
	
	public final AtomicReference cleanupAction;
	
	public CleanupReference(Object referent, ReferenceQueue refQueue, Runnable cleanupAction) {
		super(referent, refQueue);
		this.cleanupAction = new AtomicReference(cleanupAction);
	}
	
	@Override
	public final void clear() {
		// getAndSet(null) runs the action at most once even when clear() races across threads; a
		// later call sees null and skips super.clear() as well.
		Object action = cleanupAction.getAndSet(null);
		if (action != null) {
			try {
				((Runnable)action).run();
			} finally {
				// The reference is cleared even if the action throws.
				super.clear();
			}
		}
	}
	
}
