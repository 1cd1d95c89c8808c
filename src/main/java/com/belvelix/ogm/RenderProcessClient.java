/*
 * Closes the challenge session through its close callback when the WebView render process becomes
 * unresponsive; later recovery is ignored, so one report is enough.
 */
package com.belvelix.ogm;

import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;

public final class RenderProcessClient extends WebViewRenderProcessClient {
	
	public final ChallengeView session;
	
	public RenderProcessClient(ChallengeView session) {
		this.session = session;
	}
	
	@Override
	public final void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess renderer) {
		session.closeCallback.accept(session);
	}
	
	@Override
	public final void onRenderProcessResponsive(WebView view, WebViewRenderProcess renderer) {
	}
	
}
