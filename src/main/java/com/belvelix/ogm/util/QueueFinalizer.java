/*
 * Registers objects as CleanupReference instances on a shared ReferenceQueue and starts a daemon
 * thread that removes each enqueued reference and calls clear on it. The Runnable that doRegister
 * returns calls clear on the reference directly.
 */
package com.belvelix.ogm.util;

import com.belvelix.ogm.CleanupReference;

import java.lang.ref.ReferenceQueue;

/**
 * Finalizer implementation based on a {@link ReferenceQueue} polled by a daemon thread.
 */
public final class QueueFinalizer extends Finalizer {
    public final ReferenceQueue queue;

    public QueueFinalizer() {
        super(0);
        queue = new ReferenceQueue();
        final Thread thread = new Thread(this::runQueue);
        thread.setDaemon(true);
        thread.setName("pg-ogm-finalizer");
        thread.start();
    }

    @Override
    public final Runnable doRegister(Object object, Runnable action) {
        final CleanupReference ref = new CleanupReference(object, queue, action);
        return ref::clear;
    }

    public final void runQueue() {
        while (true) {
            final CleanupReference ref;
            try {
                ref = (CleanupReference) queue.remove();
            } catch (InterruptedException exc) {
                try {
                    Thread.sleep(1000);
                    continue;
                } catch (InterruptedException ignored) {
                    Thread.yield();
                    continue;
                }
            }
            ref.clear();
        }
    }
}
