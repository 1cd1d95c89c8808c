/*
 * Attaches completion callbacks to listenable futures, and cancels futures while discarding their
 * results and failures.
 */
package com.belvelix.ogm.util;

import androidx.annotation.Nullable;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.belvelix.ogm.FutureCallbackRunner;

import java.util.concurrent.Executor;

public class MoreFutures {
    public static <V> void addFallibleListener(ListenableFuture<V> future, BiConsumer<V, ? super Throwable> callback, Executor executor) {
        future.addListener(new FutureCallbackRunner(future, callback), executor);
    }

    public static <V> void addFallibleListener(ListenableFuture<V> future, BiConsumer<V, ? super Throwable> callback) {
        // The direct executor runs the callback on the completing thread, or at once on the
        // caller's if already done.
        addFallibleListener(future, callback, MoreExecutors.directExecutor());
    }

    public static void cancelAndAwait(@Nullable java.util.concurrent.Future<?> f) {
        if (f != null) {
            // false lets a running task go on uninterrupted; whatever the get below throws is
            // swallowed.
            f.cancel(false);
            try {
                Futures.getUnchecked(f);
            } catch (Throwable ignored) {
            }
        }
    }

    public static void cancelAndAwaitAll(Iterable<java.util.concurrent.Future<?>> futures) {
        // Each future is cancelled before any is awaited; the iterable is walked twice, so it must
        // yield the same futures each time.
        for (java.util.concurrent.Future<?> f : futures) {
            if (f != null) f.cancel(false);
        }
        for (java.util.concurrent.Future<?> f : futures) {
            if (f != null) {
                try {
                    Futures.getUnchecked(f);
                } catch (Throwable ignored) {}
            }
        }
    }
}
