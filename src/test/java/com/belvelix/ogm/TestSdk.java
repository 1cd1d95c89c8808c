package com.belvelix.ogm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belvelix.ogm.util.BiConsumer;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as a host app does, on the main thread, and stops every instance after a test;
 * the instance is static and outlives the test.
 */
public final class TestSdk {

    /**
     * Instances started here; stopAll shuts each one down and clears the list.
     */
    private static final List<OriginMobile> started = new ArrayList<>();

    static {
        // The tests touch OriginMobile through here first. Loading it starts
        // OriginMobileBootstrap.startInitRetry, whose try comes 15 s later; that try is let
        // through now, so that its instance can't replace a test's own later on.
        try {
            until(TestSdk::published);
            stopAll();
        } catch (Exception exc) {
            // A failure here fails the loading of this class, and with it every test that uses it.
            throw new ExceptionInInitializerError(exc);
        }
    }

    public static boolean published() {
        try {
            // current throws IllegalStateException while no instance is published.
            return OriginMobile.current() != null;
        } catch (IllegalStateException exc) {
            return false;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static OriginMobile start(OriginModule.Provider<?>... modules) throws Exception {
        return start(OriginMobile.initializer().context(app()), modules);
    }

    public static OriginMobile start(OriginMobile.Initializer initializer, OriginModule.Provider<?>... modules)
            throws Exception {
        SettableFuture<OriginMobile> result = SettableFuture.create();
        for (OriginModule.Provider<?> module : modules)
            initializer.addModule(module);
        initializer.initialize(BiConsumer.intoFuture(result));
        OriginMobile mobile = await(result);
        started.add(mobile);
        return mobile;
    }

    /** The test thread is the main thread, so the main looper is turned while waiting. */
    public static void until(BooleanSupplier condition) throws Exception {
        // 30 s covers the 15 s wait before the bootstrap's first try.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline)
                throw new TimeoutException();
            // Runs what is posted to the main looper; the short sleep gives background threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    public static <V> V await(Future<V> future) throws Exception {
        until(future::isDone);
        return future.get();
    }

    public static void stopAll() throws Exception {
        try {
            // Also catches an instance that was published without start, such as one from the
            // bootstrap.
            started.add(OriginMobile.current());
        } catch (IllegalStateException exc) {}
        for (OriginMobile mobile : started) {
            mobile.shutdown();
            // Waits for termination, so the next test can't see an instance that is still shutting
            // down.
            until(mobile::isTerminated);
        }
        started.clear();
    }

    private TestSdk() {}
}
