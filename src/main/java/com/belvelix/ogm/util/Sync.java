package com.belvelix.ogm.util;

import android.os.Build;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.StampedLock;

public class Sync {
    public static ReadWriteLock newReadWriteLock() {
        // StampedLock exists only from API level N; older devices use ReentrantReadWriteLock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new StampedLock().asReadWriteLock();
        } else {
            return new ReentrantReadWriteLock();
        }
    }

    /**
     * returns whether the currently executing thread is the (Android) main/UI thread.
     */
    public static boolean isMainThread() {
        // Compares against the main looper's thread, so this is correct whichever thread asks.
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * asserting that the currently executing thread is NOT the android ui/main thread.
     * raises an exception, if program is executed on the android ui thread.
     */
    public static void checkNonMainThread() {
        Preconditions.checkState(!isMainThread(), "executing thread is main thread");
    }

    /**
     * asserting that the currently executing thread IS the android ui/main thread.
     * raises an exception, if program is not executed on the android ui thread.
     */
    public static void checkMainThread() {
        Preconditions.checkState(isMainThread(), "executing thread is not main thread");
    }
}
