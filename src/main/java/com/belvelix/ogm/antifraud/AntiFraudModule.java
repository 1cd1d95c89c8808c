/*
 * Ties an AntiFraudController to the application's activity lifecycle. setup registers the
 * controller's tracker for activity callbacks. destroy unregisters the tracker and dismisses any
 * challenge page still shown.
 */
package com.belvelix.ogm.antifraud;

import android.app.Application;
import android.content.Context;

import com.belvelix.ogm.ChallengeView;
import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.OriginModule;

/**
 * Shows the anti-fraud challenge over the activity that the host app shows.
 */
public final class AntiFraudModule extends OriginModule {

	public final AntiFraudController controller;
	/**
	 * Null until setup runs; destroy checks it, so a module never set up can still be destroyed.
	 */
	private Application application;

	/**
	 * Package-private, so modules come from Provider.
	 */
	AntiFraudModule(OriginMobile sdk) {
		super("anti-fraud", sdk);
		controller = new AntiFraudController(sdk);
	}

	public static Provider ofProvider() {
		return new Provider();
	}

	/**
	 * The SDK's context is always the Application.
	 */
	@Override
	protected void setup(Context context) {
		// Throws ClassCastException if the context given is not an Application.
		application = (Application) context;
		application.registerActivityLifecycleCallbacks(controller.tracker);
	}

	@Override
	protected void destroy() {
		if (application != null) {
			application.unregisterActivityLifecycleCallbacks(controller.tracker);
		}
		// Dismisses the shown page so that no challenge stays on screen after shutdown.
		ChallengeView shown = controller.shownView();
		if (shown != null) {
			controller.dismissView(shown);
		}
	}

	public static final class Provider extends OriginModule.Provider<AntiFraudModule> {
		private Provider() {
			super(AntiFraudModule.class);
		}

		@Override
		protected AntiFraudModule provide(OriginMobile sdk, Context context) {
			return new AntiFraudModule(sdk);
		}
	}
}
