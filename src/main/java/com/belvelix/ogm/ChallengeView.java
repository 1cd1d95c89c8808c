package com.belvelix.ogm;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.util.Consumer;

/**
 * One shown challenge page: a WebView over its activity, closed through closeCallback when the
 * page closes its window or its renderer hangs.
 */
public final class ChallengeView {

	public final Activity activity;
	public final WebView webView;
	public final Consumer<ChallengeView> closeCallback;
	public final OriginMobile contextHolder;

	public ChallengeView(Activity activity, OriginMobile contextHolder, Consumer<ChallengeView> closeCallback) {
		this.activity = activity;
		this.contextHolder = contextHolder;
		this.closeCallback = closeCallback;
		// The WebView is made on construction; the controller builds views inside
		// callInForeground.
		this.webView = new WebView(activity);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebChromeClient(new WebViewChromeClient(this));
		// The render-process client, which reports a hung renderer, exists only from Android Q on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			this.webView.setWebViewRenderProcessClient(new RenderProcessClient(this));
		}
	}

}
