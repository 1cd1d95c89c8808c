/*
 * Checks the SDK's executors under Robolectric. Foreground work runs on the main looper's thread
 * and background work runs on another thread. Punted work waits for the main looper to turn, and
 * fixed-rate and fixed-delay schedules space their runs differently. Each test starts an instance
 * through TestSdk, and teardown stops every started instance so none carries into the next test.
 * Waits go through until and await, which idle the main looper so that work posted to it can run
 * on the test thread.
 */
package com.belvelix.ogm;

import static com.belvelix.ogm.TestSdk.await;
import static com.belvelix.ogm.TestSdk.start;
import static com.belvelix.ogm.TestSdk.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ExecutorsTest {

    /**
     * This is the main looper's thread, which is also the test thread, so thread results are
     * compared to it by identity.
     */
    private final Thread main = Looper.getMainLooper().getThread();

    @After
    public void tearDown() throws Exception {
        TestSdk.stopAll();
    }

    @Test
    public void foregroundRunsOnTheMainThreadAndBackgroundOffIt() throws Exception {
        OriginMobile mobile = start();

        assertSame(main, await(mobile.foreground().submit(() -> Thread.currentThread())));
        assertNotSame(main, await(mobile.background().submit(() -> Thread.currentThread())));
        // get() is called without await, so nothing turns the looper here; the test relies on
        // callInForeground having already run the callable when called from the main thread.
        assertSame(main, mobile.callInForeground(() -> Thread.currentThread()).get());
        assertNotSame(main, await(mobile.callInBackground(() -> Thread.currentThread())));
        assertEquals("later", await(mobile.background().schedule(() -> "later", 20, TimeUnit.MILLISECONDS)));

        // The throwing task still completes its future at once, and the exception surfaces from
        // get instead of escaping runInForeground.
        ListenableFuture<?> failed = mobile.runInForeground(() -> { throw new IllegalStateException(); });
        assertTrue(failed.isDone());
        assertThrows(Exception.class, failed::get);
    }

    @Test
    public void puntingRunsInTheBackgroundAfterTheMainLooperTurns() throws Exception {
        OriginMobile mobile = start();
        AtomicReference<Thread> ran = new AtomicReference<>();

        ListenableFuture<?> punted = mobile.runPunting(() -> ran.set(Thread.currentThread()));
        // The sleep does not turn the main looper, so the punted task must not have run yet; await
        // then idles the looper, and the task runs off the main thread.
        Thread.sleep(50);
        assertNull(ran.get());
        await(punted);
        assertNotSame(main, ran.get());

        ListenableFuture<String> delayed = mobile.callPuntingDelayed(() -> "late", 1, TimeUnit.SECONDS);
        // idle() runs only what is due now, so the 1 s delay has not started to elapse; idleFor
        // then moves the looper clock past it.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        assertFalse(delayed.isDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("late", await(delayed));

        AtomicInteger runs = new AtomicInteger();
        ListenableFuture<?> repeating = mobile.schedulePuntingWithFixedDelay(runs::incrementAndGet, 10, 10,
                TimeUnit.MILLISECONDS);
        // Each pass advances the clock by 10 ms, the fixed delay, and until idles the looper
        // between passes, so each pass can let one more run through until there are three.
        until(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            return runs.get() >= 3;
        });
        repeating.cancel(false);
    }

    @Test
    public void fixedRateKeepsItsPlanWhileFixedDelayCountsFromTheEndOfEachRun() throws Exception {
        OriginMobile mobile = start();
        // Each run takes 30 ms. At a fixed rate, runs start on the planned times 100, 200 and 300.
        // With a fixed delay, each start is 100 ms after the previous run ends: 100, 130 + 100 =
        // 230, 260 + 100 = 360. Both sequences stay inside the 380 ms window.
        assertEquals(Arrays.asList(100L, 200L, 300L), runTimes(mobile, true));
        assertEquals(Arrays.asList(100L, 230L, 360L), runTimes(mobile, false));
    }

    /** Each run takes 30 ms of the main looper's clock. */
    private static List<Long> runTimes(OriginMobile mobile, boolean fixedRate) {
        List<Long> times = new CopyOnWriteArrayList<>();
        // The offsets are read on the looper clock that ShadowSystemClock advances, not on wall
        // time.
        long start = SystemClock.uptimeMillis();
        Runnable task = () -> {
            times.add(SystemClock.uptimeMillis() - start);
            // Advancing the clock inside the task stands for the run's length, which the
            // fixed-delay schedule counts from.
            ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        };
        ScheduledFuture<?> future = fixedRate
                ? mobile.foreground().scheduleAtFixedRate(task, 100, 100, TimeUnit.MILLISECONDS)
                : mobile.foreground().scheduleWithFixedDelay(task, 100, 100, TimeUnit.MILLISECONDS);
        // In 380 ms, runs at 100, 200 and 300 fit, but a run at 400 does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(380));
        // The schedule is cancelled because runTimes is called twice on the same instance, and the
        // first schedule would otherwise keep adding runs during the second.
        future.cancel(false);
        return times;
    }

    @Test
    public void executorRefusesWorkAfterShutdownAndTerminatesWhenItsWorkEnds() throws Exception {
        ListeningScheduledExecutorService background = start().background();
        CountDownLatch release = new CountDownLatch(1);
        // This task blocks a background thread on the latch, which keeps the executor from
        // terminating until the latch is released.
        ListenableFuture<Boolean> pending = background.submit(() -> release.await(5, TimeUnit.SECONDS));

        // shutdown refuses new work but lets the pending task go on, so the executor is shut down
        // but not terminated.
        background.shutdown();
        assertThrows(RejectedExecutionException.class, () -> background.execute(() -> {}));
        assertTrue(background.isShutdown());
        assertFalse(background.isTerminated());

        release.countDown();
        // Once the latch opens, the task returns true before its 5 s timeout and the executor can
        // terminate.
        assertTrue(background.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(pending.get());
    }
}
