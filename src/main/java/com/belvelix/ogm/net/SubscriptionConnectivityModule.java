/*
 * Lists every active SIM subscription, each described through a TelephonyManager bound to its id,
 * and marks where the active data subscription sits in that list. It needs a SubscriptionManager
 * and READ_PHONE_STATE; without either it falls back to the parent's single-SIM description. The
 * first populate that has both registers a SubscriptionChangeListener, and close removes it again.
 * changeListener is therefore state shared by populate, registerListener and close.
 */
package com.belvelix.ogm.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.belvelix.ogm.util.AndroidContexts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class SubscriptionConnectivityModule extends DefaultConnectivityModule {
    public final SubscriptionManager subscriptionManager;
    public SubscriptionChangeListener changeListener;

    public SubscriptionConnectivityModule(ConnectivityModule connectivityModule, Context context) {
        super(connectivityModule);
        // From API 33 the manager is left null when the device lacks the telephony-subscription
        // feature. Before 33 it is always looked up, and it is still null if the service is
        // missing or of another type.
        subscriptionManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !AndroidContexts.hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION) ? null
                : AndroidContexts.systemServiceOf(context, SubscriptionManager.class,
                    Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    @Override
    public boolean populate(ConnectivityDescriptor.Builder builder, Context context) {
        if (subscriptionManager == null || !AndroidContexts.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return super.populate(builder, context);
        }
        // Registration happens on the first populate that passes the check above. close resets
        // changeListener, so a later populate registers again.
        if (changeListener == null) {
            registerListener();
        }

        var tm = connectivityModule.telephonyManager();
        var subscriptionDescriptors = new ArrayList<SubscriptionDescriptor>();
        // The active data subscription is preferred, with the default data subscription as the
        // fallback when it is invalid.
        int activeIndex = -1, activeId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? SubscriptionManager.getActiveDataSubscriptionId() : SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        // Below API 30 the active id starts invalid, so on API 24 to 29 the default data
        // subscription is used. Below 24 it stays invalid.
        if (activeId == SubscriptionManager.INVALID_SUBSCRIPTION_ID && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activeId = SubscriptionManager.getDefaultDataSubscriptionId();
        }
        for (var subscription : Objects.requireNonNullElse(
                subscriptionManager.getActiveSubscriptionInfoList(), Collections.<SubscriptionInfo>emptyList())) {
            // An entry is active only when its id matches a valid activeId. activeIndex takes the
            // position the descriptor is about to occupy, so the second subscription gives 1.
            boolean active = activeId != SubscriptionManager.INVALID_SUBSCRIPTION_ID && activeId == subscription.getSubscriptionId();
            if (active) {
                activeIndex = subscriptionDescriptors.size();
            }
            subscriptionDescriptors.add(describeSubscriptionInfo(tm, subscription, active, context));
        }

        // When the active subscription was not in the list, it is looked up directly and appended
        // as the last entry. Any throw there leaves the index at -1.
        if (activeIndex == -1 && activeId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            try {
                var subscription = subscriptionManager.getActiveSubscriptionInfo(activeId);
                subscriptionDescriptors.add(describeSubscriptionInfo(tm, subscription, true, context));
                activeIndex = subscriptionDescriptors.size() - 1;
            } catch (Throwable t) {
                // ignore
            }
        } else if (activeIndex == -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 no active id is known, so the last listed subscription is taken as
            // active. With an empty list this gives -1 again.
            activeIndex = subscriptionDescriptors.size() - 1;
        }
        builder.subscriptions(subscriptionDescriptors).activeSubscriptionIndex(activeIndex);
        return false;
    }

    @Override
    public void close() {
        // Guarded so close is a no-op when nothing was registered and can be called repeatedly.
        if (subscriptionManager != null && changeListener != null) {
            subscriptionManager.removeOnSubscriptionsChangedListener(changeListener);
            changeListener = null;
        }
    }

    /**
     * Before API 35 the listener is constructed on the SDK's foreground executor, and this thread
     * blocks until it exists; getUnchecked rethrows a failure there unchecked. From API 30
     * callbacks are delivered on the SDK's background executor, and before that through the
     * platform's default delivery.
     */
    public final void registerListener() {
        // Callers must only invoke this with a non-null subscriptionManager, which populate checks
        // first.
        assert subscriptionManager != null;
        SubscriptionChangeListener listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            listener = new SubscriptionChangeListener(this);
        } else {
            listener = Futures.getUnchecked(connectivityModule.sdk().foreground()
                .submit(() -> new SubscriptionChangeListener(SubscriptionConnectivityModule.this)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subscriptionManager.addOnSubscriptionsChangedListener(
                connectivityModule.sdk().background(), listener);
        } else {
            subscriptionManager.addOnSubscriptionsChangedListener(listener);
        }
        // This is assigned only after registration returns. If a step above throws, changeListener
        // stays null and the next populate tries again.
        changeListener = listener;
    }

    /**
     * From API 24 this prefers a full describeSubscription through a TelephonyManager bound to the
     * subscription's id. If that throws or the API is older, the active subscription is described
     * through the shared manager. Any other subscription gets a partial descriptor from its
     * SubscriptionInfo with connectionType 3.
     */
    public static SubscriptionDescriptor describeSubscriptionInfo(
            TelephonyManager tm, SubscriptionInfo subscriptionInfo, boolean active, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return describeSubscription(tm.createForSubscriptionId(subscriptionInfo.getSubscriptionId()), context);
            } catch (Throwable t) {
                // ignore
            }
        }
        if (active) {
            return describeSubscription(tm, context);
        }
        var builder = SubscriptionDescriptor.ofBuilder().id(subscriptionInfo.getSubscriptionId())
            .connectionType(3)
            .countryCode(Strings.nullToEmpty(subscriptionInfo.getCountryIso()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String mcc = Strings.nullToEmpty(subscriptionInfo.getMccString());
            String mnc = Strings.nullToEmpty(subscriptionInfo.getMncString());
            // From API 29 the codes come as strings. When both are empty the operator code is
            // empty; otherwise each part is left-padded with zeros to three characters, so mcc "1"
            // and mnc "20" give "001020".
            if (mcc.isEmpty() && mnc.isEmpty()) {
                mcc = mnc = "";
            } else {
                mcc = Strings.padStart(mcc, 3, '0');
                mnc = Strings.padStart(mnc, 3, '0');
            }
            return builder
                .operatorCode(mcc + mnc)
                .carrierId(subscriptionInfo.getCarrierId())
                .carrierName( Objects.requireNonNullElse(subscriptionInfo.getCarrierName(), "").toString())
                .build();
        } else {
            // Before API 29 negative codes are clamped to 0, and the code is set only if either
            // part is positive, as three digits each. For example, 310 and 4 give "310004".
            // Carrier id and name are not set on this path.
            int mcc = Math.max(subscriptionInfo.getMcc(), 0);
            int mnc = Math.max(subscriptionInfo.getMnc(), 0);
            if (mcc > 0 || mnc > 0) {
                builder.operatorCode(String.format(Locale.ROOT, "%03d%03d", mcc, mnc));
            }
        }
        return builder.build();
    }
}
