/*
 * On API 31 and later, adds a TelephonyCallback that reports active-data-subscription changes on
 * top of the parent's subscription listener. The callback is registered on the SDK's background
 * executor once READ_PHONE_STATE is held.
 */
package com.belvelix.ogm.net;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.belvelix.ogm.util.AndroidContexts;

@RequiresApi(Build.VERSION_CODES.S)
public final class TelephonyCallbackConnectivityModule extends SubscriptionConnectivityModule {
    public ActiveDataSubscriptionCallback callback;

    public TelephonyCallbackConnectivityModule(ConnectivityModule connectivityModule, Context context) {
        super(connectivityModule, context);
    }

    @Override
    public final boolean populate(ConnectivityDescriptor.Builder builder, Context context) {
        // The callback is registered at most once while it stays set. The builder is then filled
        // through the parent, and the result tells whether the callback is registered.
        if (callback == null && AndroidContexts.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            callback = new ActiveDataSubscriptionCallback(this);
            connectivityModule.telephonyManager()
                    .registerTelephonyCallback(connectivityModule.sdk().background(), callback);
        }
        super.populate(builder, context);
        return callback != null;
    }

    @Override
    public final void close() {
        // If unregistering throws, the finally block still releases the parent's subscription
        // listener.
        try {
            if (callback != null) {
                connectivityModule.telephonyManager().unregisterTelephonyCallback(callback);
                callback = null;
            }
        } finally {
            super.close();
        }
    }

}
