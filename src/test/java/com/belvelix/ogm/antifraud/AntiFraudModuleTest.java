/*
 * Tests the anti-fraud controller's challenge view. showChallenge places a JavaScript-enabled
 * WebView over a resumed activity's content view. Scripts are queued until a view is shown and
 * then evaluated. The view is torn down when its own activity pauses, its window closes or its
 * renderer stops responding. Two further tests check chrome clients: the non-UI one refuses
 * dialogs, permissions, file choosers and new windows, and the view's own client allows
 * geolocation only with a location permission. Each test starts an instance with AntiFraudModule
 * and uses its controller field directly.
 */
package com.belvelix.ogm.antifraud;

import static com.belvelix.ogm.TestSdk.await;
import static com.belvelix.ogm.TestSdk.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.belvelix.ogm.ChallengeView;
import com.belvelix.ogm.RenderProcessClient;
import com.belvelix.ogm.TestSdk;
import com.belvelix.ogm.util.NonUiWebChromeClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AntiFraudModuleTest {

    private AntiFraudController controller;

    @Before
    public void setUp() throws Exception {
        controller = start(AntiFraudModule.ofProvider()).getModule(AntiFraudModule.class).controller;
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.stopAll();
    }

    private ChallengeView show() throws Exception {
        // await turns the main looper while the view is shown; without a resumed activity the
        // future fails.
        return await(controller.showChallenge("https://challenge.test/page"));
    }

    @Test
    public void challengeIsShownOverTheActivityAndGetsQueuedScripts() throws Exception {
        // setup() drives the activity to resumed, which gives the controller an activity to show
        // over.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChallengeView view = show();
        // With a view already shown, the script goes straight to the WebView and nothing is
        // queued.
        controller.evaluateJavascript("verify()");

        assertSame(activity, view.activity);
        assertSame(activity.findViewById(android.R.id.content), view.webView.getParent());
        assertTrue(view.webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://challenge.test/page", shadowOf(view.webView).getLastLoadedUrl());
        assertEquals("verify()", shadowOf(view.webView).getLastEvaluatedJavascript());
        assertTrue(controller.pendingRequests.isEmpty());
    }

    @Test
    public void scriptsQueuedBeforeAndAfterThePageAreEvaluatedInOrder() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // Both scripts are queued before any view exists. The shadow keeps only the last script,
        // so seeing second() last with an empty queue shows that the queue was drained in order.
        controller.evaluateJavascript("first()");
        controller.evaluateJavascript("second()");
        ChallengeView view = show();
        assertEquals("second()", shadowOf(view.webView).getLastEvaluatedJavascript());
        assertTrue(controller.pendingRequests.isEmpty());

        controller.evaluateJavascript("third()");
        assertEquals("third()", shadowOf(view.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void leavingTheViewsActivityDismissesIt() throws Exception {
        ActivityController<Activity> shown = Robolectric.buildActivity(Activity.class).setup();
        ChallengeView view = show();
        // Another activity pausing and stopping leaves the view alone; only the activity it was
        // shown over counts.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertSame(view, controller.shownViewRef.get());

        shown.pause();
        // The reference field itself is cleared, not just its target, and the WebView is detached
        // and destroyed.
        assertNull(controller.shownViewRef);
        assertNull(view.webView.getParent());
        assertTrue(shadowOf(view.webView).wasDestroyCalled());

        // With no view shown, scripts go back into the queue.
        controller.evaluateJavascript("later()");
        assertEquals(1, controller.pendingRequests.size());
    }

    @Test
    public void closingTheWindowOrAHungRendererDismissesIt() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        ChallengeView closed = show();
        // The window is closed through the WebView's own chrome client, as the page would close
        // it.
        shadowOf(closed.webView).getWebChromeClient().onCloseWindow(closed.webView);
        assertNull(controller.shownViewRef);
        assertTrue(shadowOf(closed.webView).wasDestroyCalled());

        // A new show works after a dismissal, and an unresponsive renderer dismisses the view the
        // same way.
        ChallengeView hung = show();
        new RenderProcessClient(hung).onRenderProcessUnresponsive(hung.webView, null);
        assertNull(controller.shownViewRef);
        assertTrue(shadowOf(hung.webView).wasDestroyCalled());
    }

    @Test
    public void withNoActivitySeenShowChallengeFails() {
        // No activity was set up in this test, so the failure arrives wrapped in
        // ExecutionException with IllegalStateException as its cause.
        ExecutionException failed = assertThrows(ExecutionException.class, this::show);
        assertTrue(failed.getCause() instanceof IllegalStateException);
    }

    @Test
    public void nonUiChromeClientRefusesDialogsPermissionsAndFiles() {
        NonUiWebChromeClient client = new NonUiWebChromeClient();
        AtomicReference<Object> answer = new AtomicReference<>();
        JsResult dialog = new JsResult(null);
        // Returning true means the client handled the dialog, which it does by cancelling it.
        assertTrue(client.onJsConfirm(null, "https://challenge.test", "sure?", dialog));
        assertTrue(shadowOf(dialog).wasCancelled());

        client.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return null; }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer.set(true); }
            @Override public void deny() { answer.set(false); }
        });
        // The client called deny() rather than grant(), so the answer is false.
        assertEquals(false, answer.get());

        // The file chooser is answered with an empty Uri array through the callback, and no new
        // window is created.
        assertTrue(client.onShowFileChooser(null, answer::set, null));
        assertEquals(0, ((Uri[]) answer.get()).length);
        assertFalse(client.onCreateWindow(null, false, true, null));
    }

    @Test
    public void webViewChromeClientGrantsGeolocationOnlyWithALocationPermission() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        WebChromeClient client = shadowOf(show().webView).getWebChromeClient();
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.set(allow);

        // The same callback is called for each prompt: it is refused without permission and
        // allowed once coarse location is granted.
        client.onGeolocationPermissionsShowPrompt("https://challenge.test", callback);
        assertFalse(allowed.get());
        shadowOf(TestSdk.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        client.onGeolocationPermissionsShowPrompt("https://challenge.test", callback);
        assertTrue(allowed.get());
    }
}
