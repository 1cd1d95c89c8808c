/*
 * Describes one SIM subscription from a TelephonyManager: SIM identity and carrier, SIM and
 * serving-network operator fields, and a connection-type code derived from the network type. Each
 * group of reads sits in its own catch-all block, so a failing read gives a partly filled
 * descriptor rather than an exception. populate runs this for the connectivity module's
 * TelephonyManager and reports either no subscription or exactly one. Subclasses reuse it as their
 * fallback and as a per-subscription helper.
 */
package com.belvelix.ogm.net;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.belvelix.ogm.util.AndroidContexts;

import java.util.Collections;
import java.util.Objects;

public class DefaultConnectivityModule implements ConnectivitySource {
    public final ConnectivityModule connectivityModule;

    /**
     * A null module fails here with a NullPointerException, not later at the first populate.
     */
    public DefaultConnectivityModule(ConnectivityModule connectivityModule) {
        this.connectivityModule = Objects.requireNonNull(connectivityModule);
    }

    /**
     * A field whose getter needs a higher API level than the device has gets the platform's
     * invalid or unknown constant, or an empty string, instead.
     */
    public static SubscriptionDescriptor describeSubscription(TelephonyManager tm, Context context) {
        var builder = SubscriptionDescriptor.ofBuilder();
        // SIM fields and network fields are read in two separate try blocks. A throw in one group
        // keeps whatever the builder already holds, and the other group still runs.
        try {
            builder
                .id(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? tm.getSubscriptionId() : SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                .carrierId(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? tm.getSimCarrierId() : TelephonyManager.UNKNOWN_CARRIER_ID)
                .carrierName( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Objects.requireNonNullElse(tm.getSimCarrierIdName(), "").toString() : "")
                .countryCode(Strings.nullToEmpty(tm.getSimCountryIso()));
            // The SIM operator code and name are read only when the SIM state is ready. Otherwise
            // the builder keeps whatever it holds for them.
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                builder
                    .operatorCode(Strings.nullToEmpty(tm.getSimOperator()))
                    .operatorName(Strings.nullToEmpty(tm.getSimOperatorName()));
            }
        } catch (Throwable t) {
        }
        // If a read throws before the type is assigned, it also stays unknown.
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            builder
                .networkOperatorCode(Strings.nullToEmpty(tm.getNetworkOperator()))
                .networkOperatorName(Strings.nullToEmpty(tm.getNetworkOperatorName()))
                .networkCountryCode(Strings.nullToEmpty(tm.getNetworkCountryIso()));
            // The network type is read only with either phone-state permission; without one it
            // stays unknown and connectionType comes out 0.
            if (AndroidContexts.hasPermission(context, Manifest.permission.READ_PHONE_STATE)
                    || AndroidContexts.hasPermission(context, Manifest.permission.READ_BASIC_PHONE_STATE)) {
                // getDataNetworkType needs API 24, so below that the first value is always unknown
                // and getNetworkType decides. When the data type is unknown on newer devices,
                // getNetworkType is tried as well.
                networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? tm.getDataNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
                if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    networkType = tm.getNetworkType();
                }
            }
        } catch (Throwable t) {
        }

        int connectionType;
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            connectionType = 0;
        } else {
            // The codes are 7 for NR, 6 for LTE, 5 for the HSPA, UMTS, EVDO and eHRPD family, and
            // 4 for IDEN, GPRS, CDMA, EDGE and 1xRTT. For example, NETWORK_TYPE_LTE gives 6, while
            // NETWORK_TYPE_GSM hits the default 0 and becomes 3 below.
            connectionType = switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_NR -> 7;
                case TelephonyManager.NETWORK_TYPE_LTE -> 6;
                case TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_EVDO_B -> 5;
                case TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_1xRTT -> 4;
                default -> 0;
            };
            // Known but unmapped network types count as generic mobile
            if (connectionType == 0) {
                connectionType = 3;
            }
        }
        return builder.connectionType(connectionType).build();
    }

    @Override
    public boolean populate(ConnectivityDescriptor.Builder builder, Context context) {
        var subscriptionDescriptor = describeSubscription(connectivityModule.telephonyManager(), context);
        // A descriptor equal to one built with no fields set counts as no subscription, giving an
        // empty list and index -1.
        if (subscriptionDescriptor.equals(SubscriptionDescriptor.ofBuilder().build())) {
            builder.subscriptions(Collections.emptyList()).activeSubscriptionIndex(-1);
        } else {
            // Otherwise the single descriptor is listed and marked active only when a connection
            // type was found. For example, connectionType 6 gives index 0, and connectionType 0
            // gives -1.
            builder
                .subscriptions(Collections.singletonList(subscriptionDescriptor))
                .activeSubscriptionIndex(
                    subscriptionDescriptor.connectionType() != 0
                    ? 0 : -1);
        }
        // Always false here, unlike the telephony-callback subclass, which returns whether its
        // callback is registered.
        return false;
    }

    /**
     * No listener or other resource is held, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
