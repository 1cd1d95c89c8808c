/*
 * Registers cleanup actions with a java.lang.ref.Cleaner; the Runnable returned for each
 * registration calls Cleanable.clean, which runs that action at most once.
 */
package com.belvelix.ogm.util;

import java.lang.ref.Cleaner;

/**
 * Finalizer implementation using {@link Cleaner}.
 */
public final class CleanerFinalizer extends Finalizer {
    public final Cleaner cleaner;

    public CleanerFinalizer() {
        super(0);
        cleaner = Cleaner.create();
    }

    @Override
    public final Runnable doRegister(Object object, Runnable action) {
        return cleaner.register(object, action)::clean;
    }
}
