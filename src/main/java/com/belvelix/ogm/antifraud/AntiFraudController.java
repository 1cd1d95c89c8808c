package com.belvelix.ogm.antifraud;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.common.util.concurrent.ListenableFuture;
import com.belvelix.ogm.ActivityTracker;
import com.belvelix.ogm.ChallengeView;
import com.belvelix.ogm.JsQueueDrainer;
import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.WebViewDestroyer;
import com.belvelix.ogm.util.Sync;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Shows challenge pages over the current activity and feeds them queued scripts; at most one page
 * is shown at a time.
 */
public final class AntiFraudController {

	public final OriginMobile sdk;
	public final ActivityTracker tracker;
	/**
	 * The write lock guards replacing or clearing shownViewRef; readers take the volatile field
	 * without it.
	 */
	public final ReadWriteLock lock;
	public final AtomicReference<JsQueueDrainer> pendingTask;
	public final ConcurrentLinkedQueue<String> pendingRequests;
	/**
	 * Weak, so this field alone does not keep a page from being collected.
	 */
	public volatile WeakReference<ChallengeView> shownViewRef;

	public AntiFraudController(OriginMobile sdk) {
		this.sdk = sdk;
		this.tracker = new ActivityTracker(this);
		this.lock = Sync.newReadWriteLock();
		this.pendingTask = new AtomicReference<>();
		this.pendingRequests = new ConcurrentLinkedQueue<>();
	}

	/**
	 * Fails when no activity has been seen. A page already shown is dismissed first.
	 */
	public final ListenableFuture<ChallengeView> showChallenge(String url) {
		return sdk.callInForeground(() -> {
			Activity activity = (Activity) tracker.lastActivity.get();
			if (activity == null) {
				throw new IllegalStateException("no activity");
			}
			// Dismissed before the new page goes up, so at most one WebView is over the activity.
			ChallengeView shown = shownView();
			if (shown != null) {
				dismissView(shown);
			}
			// Closing goes through dismissView, so a page closing itself passes the same
			// shown-view check.
			ChallengeView view = new ChallengeView(activity, sdk, this::dismissView);
			activity.addContentView(view.webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			Lock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				// Recorded before loading and draining, so dismissView and evaluateJavascript
				// already see the new page.
				shownViewRef = new WeakReference<>(view);
			} finally {
				writeLock.unlock();
			}
			view.webView.loadUrl(url);
			drain(view);
			return view;
		});
	}

	/**
	 * Queued scripts wait for the next page when none is shown.
	 */
	public final void evaluateJavascript(String script) {
		// Queued before the shown-view check, so a page shown in between still receives the script
		// through its own drain.
		pendingRequests.add(script);
		ChallengeView view = shownView();
		if (view != null) {
			drain(view);
		}
	}

	/**
	 * Acts only on the shown view: it is taken off its activity and its WebView destroyed.
	 */
	public final void dismissView(ChallengeView view) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			WeakReference<ChallengeView> shown = shownViewRef;
			// A repeated dismissal, or one for a view already replaced, does nothing.
			if (shown == null || shown.get() != view) {
				return;
			}
			// Cleared under the lock, so of two concurrent dismissals of one view only one goes
			// on.
			shownViewRef = null;
		} finally {
			writeLock.unlock();
		}
		// The view is taken off its parent in the foreground; a view without a ViewGroup parent is
		// left as is.
		sdk.runInForeground(() -> {
			ViewParent parent = view.webView.getParent();
			if (parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view.webView);
			}
		});
		new WebViewDestroyer(sdk.foreground(), view.webView).run();
	}

	/**
	 * Reads the reference once, so a view collected meanwhile is never passed on as null.
	 */
	public ChallengeView shownView() {
		WeakReference<ChallengeView> shown = shownViewRef;
		return shown == null ? null : shown.get();
	}

	private void drain(ChallengeView view) {
		// A new drainer supersedes the pending one, so a script queued while the old one exits is
		// still evaluated.
		JsQueueDrainer drainer = new JsQueueDrainer(this, view);
		pendingTask.set(drainer);
		sdk.runInForeground(drainer);
	}

}
