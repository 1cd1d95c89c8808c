/*
 * Destroys a WebView on the main thread; when called on another thread it re-submits itself
 * through the executor. It acts at most once because the field is cleared before teardown.
 */
package com.belvelix.ogm;

import android.webkit.WebView;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.belvelix.ogm.util.Sync;

public final class WebViewDestroyer implements Runnable {

	public final ListeningScheduledExecutorService executor;
	public WebView webView;

	public WebViewDestroyer(ListeningScheduledExecutorService executor, WebView webView) {
		this.executor = executor;
		this.webView = webView;
	}

	@Override
	public final void run() {
		if (!Sync.isMainThread()) {
			// Nothing is done off the main thread; the work waits until run executes on it.
			this.executor.execute(this);
			return;
		}
		WebView destroyWebView = this.webView;
		// Cleared first so any later run finds null and returns.
		this.webView = null;

		if (destroyWebView == null) {
			return;
		}
		try {
			destroyWebView.removeAllViews();
			destroyWebView.clearHistory();
			// The blank page replaces the current content before the view is paused and torn down.
			destroyWebView.loadUrl("about:blank");
			destroyWebView.onPause();
			destroyWebView.removeAllViews();
			destroyWebView.destroyDrawingCache();
		} finally {
			// In finally so destroy() still runs if an earlier cleanup step throws.
			destroyWebView.destroy();
		}
	}

}
