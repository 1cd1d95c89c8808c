/*
 * Tracks the activity that most recently started or resumed for the anti-fraud controller. When
 * any activity pauses, stops or is destroyed, the same handler clears that reference and dismisses
 * the controller's shown challenge view if it belongs to that activity. Because pause and stop
 * reuse the destroy handler, a challenge view goes away as soon as its activity leaves the
 * foreground.
 */
package com.belvelix.ogm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belvelix.ogm.antifraud.AntiFraudController;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	
	/**
	 * Last started or resumed Activity, or null; it is cleared only by compareAndSet, so a
	 * callback for an older activity never wipes out a newer one.
	 */
	public final AtomicReference lastActivity;
	public final AntiFraudController owner;
	
	public ActivityTracker(AntiFraudController owner) {
		this.owner = owner;
		this.lastActivity = new AtomicReference();
	}
	
	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}
	
	@Override
	public final void onActivityStarted(Activity activity) {
		this.lastActivity.set(activity);
	}
	
	@Override
	public final void onActivityResumed(Activity activity) {
		this.lastActivity.set(activity);
	}
	
	@Override
	public final void onActivityPaused(Activity activity) {
		onActivityDestroyed(activity);
	}
	
	@Override
	public final void onActivityStopped(Activity activity) {
		onActivityDestroyed(activity);
	}
	
	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
	
	@Override
	public final void onActivityDestroyed(Activity activity) {
		lastActivity.compareAndSet(activity, null);
		
		// The shown view is read under the controller's read lock, and the lock is released before
		// the activity check and the dismiss call.
		Lock readLock = owner.lock.readLock();
		readLock.lock();
		ChallengeView challengeView = owner.shownView();
		readLock.unlock();
		
		if ((challengeView != null) && (challengeView.activity == activity)) {
			owner.dismissView(challengeView);
		}
		
	}
	
}
