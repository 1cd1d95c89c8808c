package com.belvelix.ogm.net;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.OriginModule;
import com.belvelix.ogm.util.AndroidContexts;

/**
 * Describes the device's SIM subscriptions and stores the description as this module's
 * descriptor whenever its source reports a change.
 */
public final class ConnectivityModule extends OriginModule {
    private final Context context;
    private final TelephonyManager telephonyManager;
    private final ConnectivitySource source;
    private ConnectivityDescriptor descriptor;
    private boolean registered;

    ConnectivityModule(OriginMobile sdk, Context context) {
        super("connectivity", sdk);
        this.context = context;
        telephonyManager = AndroidContexts.systemServiceOf(context, TelephonyManager.class, Context.TELEPHONY_SERVICE);
        // TelephonyCallback exists from S on; older releases watch the subscription list only.
        source = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new TelephonyCallbackConnectivityModule(this, context)
                : new SubscriptionConnectivityModule(this, context);
    }

    public static Provider ofProvider() {
        return new Provider();
    }

    public TelephonyManager telephonyManager() {
        return telephonyManager;
    }

    /**
     * Without a live change registration nothing tells the module of a change, so the descriptor
     * is built afresh at each call.
     */
    public synchronized ConnectivityDescriptor descriptor() {
        return registered ? descriptor : refresh();
    }

    public void notifyChanged(ConnectivitySource source) {
        // Every change report rebuilds and stores the descriptor, renewing the registered flag
        // too.
        storeDescriptor(refresh());
    }

    /**
     * Synchronized like descriptor(), so the cached descriptor and registered flag change
     * together.
     */
    private synchronized ConnectivityDescriptor refresh() {
        ConnectivityDescriptor.Builder builder = ConnectivityDescriptor.ofBuilder();
        // A false return makes descriptor() rebuild on every call.
        registered = source.populate(builder, context);
        return descriptor = builder.build();
    }

    @Override
    protected void setup(Context context) {
        // The first description is stored at set-up, before any change is reported.
        storeDescriptor(refresh());
    }

    @Override
    protected void destroy() {
        // Closes the source taken in the constructor.
        source.close();
    }

    public static final class Provider extends OriginModule.Provider<ConnectivityModule> {
        private Provider() {
            super(ConnectivityModule.class);
        }

        @Override
        protected ConnectivityModule provide(OriginMobile sdk, Context context) {
            return new ConnectivityModule(sdk, context);
        }
    }
}
