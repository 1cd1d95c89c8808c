/*
 * Two-argument callback. intoFuture adapts it to complete a SettableFuture, failing it when the
 * throwable is non-null and otherwise setting the result, even a null one.
 */
package com.belvelix.ogm.util;

import com.google.common.util.concurrent.SettableFuture;

@FunctionalInterface
public interface BiConsumer<A, B> {
    void accept(A a, B b);

    static <V> BiConsumer<V, ? super Throwable> intoFuture(SettableFuture<V> future) {
        return (r, e) -> {
            if (e != null) {
                future.setException(e);
            } else {
                future.set(r);
            }
        };
    }
}
