/*
 * Starts the OriginMobile SDK with a remote service module and an anti-fraud module.
 * initWithContext starts it only when OriginMobile.current() throws IllegalStateException, and it
 * posts the initialization to the main looper. startInitRetry runs only if the CoreUtil class is
 * present; a daemon thread then polls that class for a context up to five times, 15 seconds apart,
 * and starts the SDK with the first non-null one.
 */
package com.belvelix.ogm;

import android.content.Context;
import android.os.Handler;

import androidx.core.util.Supplier;

import com.google.common.base.Preconditions;
import com.belvelix.ogm.antifraud.AntiFraudModule;
import com.belvelix.ogm.net.RemoteServiceModule;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

public abstract class OriginMobileBootstrap {

    public static void initWithContext(Context applicationContext) {
        Preconditions.checkNotNull(applicationContext);
        try {
            // Returns normally when an instance already exists, in which case nothing further
            // happens.
            OriginMobile.current();
        } catch (IllegalStateException e) {
            // Initialization runs on the main thread; the completion callback ignores both the
            // result and any error.
            new Handler(applicationContext.getMainLooper()).post(() -> {
                OriginMobile.initializer().context(applicationContext)
                        .addModule(RemoteServiceModule.ofProvider().rootServiceHost("backend.example"))
                        .addModule(AntiFraudModule.ofProvider()).initialize((m, ex) -> {
                        });
            });
        }
    }

    public static void startInitRetry() {
        try {
            // Throws if the class is absent, and the outer catch then returns without starting the
            // thread.
            Class.forName("com.transsion.core.CoreUtil");
            Constructor constructor = ContextSupplier.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object contextSupplier = constructor.newInstance();
            Thread retryThread = new Thread(() -> {
                // At most five attempts, the first after 15 seconds and the last after about 75; a
                // failed attempt moves on to the next one.
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(15));
                        Context ctx = ((Supplier<Context>) contextSupplier).get();
                        if (ctx != null) {
                            initWithContext(ctx);
                            break;
                        }
                    } catch (Throwable e) {
                    }
                }
            });
            // Daemon thread, so the retry loop never keeps the process alive.
            retryThread.setDaemon(true);
            retryThread.start();
        } catch (Throwable e) {
            // core 未接入时不做额外操作
        }
    }

}
