/*
 * Tests the util helpers under Robolectric: Gzip string and raw compression, Bits masks,
 * AndroidContexts queries, Finalizer cleanup actions and MoreFutures listeners. AndroidContexts is
 * queried against shadowed framework state, which each test sets up before making the call under
 * test. No test depends on another's state.
 */
package com.belvelix.ogm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void gzipRoundTripsTextAndRawDeflateInflatesWithNowrap() throws Exception {
        String text = "{\"0\":\"root.test\",\"1\":{\"3\":\"shard.test\"}} \u2713";
        String packed = Gzip.compressString(text);
        // The packed form uses only URL-safe Base64 characters and padding.
        assertTrue(packed.matches("[A-Za-z0-9_=-]+"));
        assertEquals(text, Gzip.decompressString(packed));

        byte[] noise = new byte[10000];
        new Random(7).nextBytes(noise);
        // An Inflater with nowrap set accepts raw deflate data with no zlib header or checksum, so
        // success here shows compressBytesRaw writes neither.
        Inflater inflater = new Inflater(true);
        inflater.setInput(Gzip.compressBytesRaw(noise));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Inflates in 4 KB chunks until the end of the stream; random bytes barely compress, so
        // 10000 of them need several passes.
        while (!inflater.finished())
            out.write(chunk, 0, inflater.inflate(chunk));
        assertArrayEquals(noise, out.toByteArray());
    }

    @Test
    public void bitMasksCoverTheirRanges() {
        // Bits 2 to 4 inclusive give 0b11100, which is 28, and the range 0 to 31 sets all bits,
        // which is -1.
        assertEquals(0b11100, Bits.intMaskOfRange(2, 4));
        assertEquals(-1, Bits.intMaskOfRange(0, 31));
        // Bit 63 alone is the sign bit, and bits 32 to 47 are sixteen ones shifted up by 32.
        assertEquals(Long.MIN_VALUE, Bits.longMaskOfRange(63, 63));
        assertEquals(0xFFFF_0000_0000L, Bits.longMaskOfRange(32, 47));
        assertEquals(3, Bits.sizeOfUnsigned(5));
        assertEquals(3, Bits.sizeOfUnsigned(8));
        assertEquals(1, Bits.sizeOfUnsigned(0));
    }

    @Test
    public void androidContextsAnswerPermissionsFeaturesAndProcessName() {
        Application app = RuntimeEnvironment.getApplication();
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // Only coarse location is granted, so "any" holds while "all" fails on fine location.
        shadowOf(app).grantPermissions(coarse);
        assertTrue(AndroidContexts.hasAnyPermissions(app, fine, coarse));
        assertFalse(AndroidContexts.hasAllPermissions(app, fine, coarse));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        assertTrue(AndroidContexts.hasSystemFeature(app, "android.hardware.telephony"));
        assertFalse(AndroidContexts.hasSystemFeature(app, "android.hardware.nfc"));

        String name = AndroidContexts.currentProcessName(app);
        assertEquals(Application.getProcessName(), name);
        // A second process with this process's name and a pid 5 below its own makes the name gain
        // the suffix ".5".
        ActivityManager.RunningAppProcessInfo twin = new ActivityManager.RunningAppProcessInfo(name, Process.myPid() - 5, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(twin));
        assertEquals(name + ".5", AndroidContexts.currentProcessName(app));
    }

    @Test
    public void finalizerRunsItsActionOnceEarlyOrAfterCollection() throws Exception {
        AtomicInteger early = new AtomicInteger();
        Object kept = new Object();
        Runnable clean = Finalizer.register(kept, early::incrementAndGet);
        // The returned runnable runs the action early; calling it a second time does nothing.
        clean.run();
        clean.run();
        assertEquals(1, early.get());

        AtomicInteger collected = new AtomicInteger();
        // Nothing keeps this object reachable, so collecting it should run the action.
        Finalizer.register(new Object(), collected::incrementAndGet);
        // Up to 500 collections, 10 ms apart, or about five seconds, stop as soon as the action
        // has run.
        for (int i = 0; i < 500 && collected.get() == 0; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(1, collected.get());
        // The early action ran once, and no collection ran it again.
        assertEquals(1, early.get());
    }

    @Test
    public void futuresPassResultsAndUnwrappedErrors() throws Exception {
        SettableFuture<String> result = SettableFuture.create();
        MoreFutures.addFallibleListener(Futures.immediateFuture("done"), BiConsumer.intoFuture(result));
        assertEquals("done", result.get());

        IllegalStateException cause = new IllegalStateException("broken");
        SettableFuture<Object> error = SettableFuture.create();
        MoreFutures.addFallibleListener(Futures.immediateFailedFuture(cause), BiConsumer.intoFuture(error));
        // The original exception is handed on as the cause, not the ExecutionException the failed
        // future throws.
        assertSame(cause, assertThrows(ExecutionException.class, error::get).getCause());

        SettableFuture<Object> pending = SettableFuture.create();
        // No one ever completes this future, and the call returns once it is cancelled.
        MoreFutures.cancelAndAwait(pending);
        assertTrue(pending.isCancelled());
    }
}
