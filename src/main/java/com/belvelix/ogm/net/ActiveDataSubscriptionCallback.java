/*
 * On API 31 and later, reports each change of the active data subscription to the connectivity
 * module as a change from the owning telephony-callback module.
 */
package com.belvelix.ogm.net;

import android.os.Build;
import android.telephony.TelephonyCallback;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.S)
public final class ActiveDataSubscriptionCallback extends TelephonyCallback implements TelephonyCallback.ActiveDataSubscriptionIdListener {
    public final TelephonyCallbackConnectivityModule owner;

    public ActiveDataSubscriptionCallback(TelephonyCallbackConnectivityModule owner) {
        this.owner = owner;
    }

    @Override
    public final void onActiveDataSubscriptionIdChanged(int subId) {
        // The new subscription id is not used. Only the owner is passed on.
        owner.connectivityModule.notifyChanged(owner);
    }
}
