/*
 * WebChromeClient for the challenge WebView. A request to close the window closes the session,
 * console messages are swallowed, and geolocation is granted only when the app holds coarse or
 * fine location permission.
 */
package com.belvelix.ogm;

import android.Manifest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.WebView;

import com.belvelix.ogm.util.AndroidContexts;
import com.belvelix.ogm.util.NonUiWebChromeClient;

public final class WebViewChromeClient extends NonUiWebChromeClient {

    public final ChallengeView session;

    public WebViewChromeClient(ChallengeView session) {
        this.session = session;
    }

    @Override
    public final void onCloseWindow(WebView window) {
        this.session.closeCallback.accept(this.session);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, so WebView does not log it.
        return true;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, Callback callback) {
        boolean authorized;
        try {
            authorized = AndroidContexts.hasAnyPermissions(this.session.contextHolder
                    .context(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (Throwable ex) {
            // Any failure while reading the context or checking permissions denies access.
            authorized = false;
        }
        // retain is false, so the decision is not remembered and every prompt checks again.
        callback.invoke(origin, authorized, false);
    }

}
