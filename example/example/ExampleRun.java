/*
 * Runs ExampleActivity under Robolectric. It creates the activity and waits for its SDK, then
 * resumes it so it sends its requests and shows the challenge, and prints each result. Finally it
 * destroys the screen, waits for the SDK to terminate and stops the backend. Every wait goes
 * through await, which turns the main looper so that work posted there can run while the test
 * thread waits.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.RemoteServiceBackend;

import com.belvelix.ogm.ChallengeView;
import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.net.NetworkDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric plays the phone and the user: it opens ExampleActivity against the backend
 * stand-in, prints what the SDK answers, and closes the screen. Run it with
 * mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        RemoteServiceBackend backend = new RemoteServiceBackend(0);
        RemoteServiceBackend.trustOnClientSide();
        // Set before create, since onCreate reads it.
        ExampleActivity.serviceHost = backend.host();

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).create();
        ExampleActivity activity = screen.get();
        // Awaited before resume: onResume does nothing while the SDK is still starting, and typed
        // would stay null.
        OriginMobile mobile = await(activity.sdk);
        System.out.println("SDK " + OriginMobile.VERSION + " started for " + mobile.app().bundle());

        screen.start().resume();
        NetworkDescriptor typed = await(activity.typed);
        System.out.println("typed answer: downstream " + typed.downstreamKbps() + " kbps, upstream "
                + typed.upstreamKbps() + " kbps, bssid " + typed.bssid());
        System.out.println("raw answer: " + StandardCharsets.UTF_8.decode(await(activity.raw)));

        ChallengeView challenge = await(activity.challenge);
        // The shadow records the last URL loaded and the last script evaluated in the challenge's
        // WebView.
        ShadowWebView page = shadowOf(challenge.webView);
        System.out.println("challenge page: " + page.getLastLoadedUrl() + ", script: "
                + page.getLastEvaluatedJavascript());

        // destroy triggers the SDK shutdown; awaitTermination then reports whether it ended within
        // a minute.
        screen.pause().stop().destroy();
        System.out.println("SDK stopped: " + mobile.awaitTermination(1, TimeUnit.MINUTES));
        backend.stop();
    }

    /** The test thread is the main thread, so the main looper is turned while waiting. */
    private static <V> V await(Future<V> future) throws Exception {
        // Polls every 5 ms, running the main looper's due work on each pass.
        while (!future.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Does not block once isDone is true, but throws ExecutionException if the future failed.
        return future.get();
    }
}
