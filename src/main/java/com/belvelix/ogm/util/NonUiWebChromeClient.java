/*
 * Answers every page request for dialogs, permissions, new windows and file pickers with a
 * refusal, so the page can make the WebView show nothing. JavaScript dialogs are cancelled,
 * geolocation and other permission requests denied, custom views and focus requests ignored.
 */
package com.belvelix.ogm.util;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class NonUiWebChromeClient extends WebChromeClient {
    @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true marks the dialog handled so WebView shows none itself; cancel reports it
        // dismissed to the script.
        result.cancel();
        return true;
    }
    @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }
    @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
    }
    @Override public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
    }
    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Denies the origin, and with retain false stores no decision, so later requests reach
        // this method again.
        callback.invoke(origin, false, false);
    }
    @Override public void onGeolocationPermissionsHidePrompt() {
        // do nothing
    }
    @Override public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }
    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // do nothing
    }
    @Override public void onShowCustomView(View v, CustomViewCallback c) {
        // do nothing
    }
    @Override public void onHideCustomView() {
        // do nothing
    }
    @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean useGesture, Message resultMsg) {
        // false means no window is created and resultMsg is never sent.
        return false;
    }
    @Override public void onRequestFocus(WebView v) {
        // do nothing
    }
    @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // An empty array reports no file chosen; returning true claims the request, whose callback
        // must then be answered, as here.
        filePathCallback.onReceiveValue(new Uri[0]);
        return true;
    }
}
