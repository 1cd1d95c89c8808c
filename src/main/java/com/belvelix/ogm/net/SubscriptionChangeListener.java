/*
 * Reports every change in the device's subscription list to the connectivity module as a change
 * from the subscription module that registered this listener.
 */
package com.belvelix.ogm.net;

import android.telephony.SubscriptionManager;

public final class SubscriptionChangeListener extends SubscriptionManager.OnSubscriptionsChangedListener {
    public final SubscriptionConnectivityModule module;

    public SubscriptionChangeListener(SubscriptionConnectivityModule module) {
        this.module = module;
    }

    @Override
    public final void onSubscriptionsChanged() {
        module.connectivityModule.notifyChanged(module);
    }
}
