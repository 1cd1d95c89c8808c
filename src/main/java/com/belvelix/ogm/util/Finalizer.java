/*
 * Picks one process-wide implementation when the class loads: CleanerFinalizer from API 33,
 * QueueFinalizer before that. Every register call is routed to it after a null heapObject is
 * rejected with a NullPointerException.
 */
package com.belvelix.ogm.util;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Objects;

public abstract class Finalizer {
    private static final Finalizer implementation;

    static {
        implementation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new CleanerFinalizer() : new QueueFinalizer();
    }

    abstract Runnable doRegister(Object heapObject, Runnable finalizer);

    public static Runnable register(@NonNull Object heapObject, Runnable finalizer) {
        return implementation.doRegister(Objects.requireNonNull(heapObject), finalizer);
    }

    Finalizer(int flags) {}
}
