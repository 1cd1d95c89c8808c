/*
 * Tests the connectivity module's descriptor under Robolectric telephony shadows. With phone-state
 * permission, it lists each active subscription and the one carrying data; without it, only the
 * default TelephonyManager's view. Network types map to numeric connection types, and subscription
 * or active-data changes reach descriptor callbacks. setUp gives each SIM its own TelephonyManager
 * and a country different from the default manager's "us", so each assert can tell which source a
 * value came from. The descriptor also survives a round trip through ProtobufWriter and
 * ProtobufReader.
 */
package com.belvelix.ogm.net;

import static com.belvelix.ogm.TestSdk.start;
import static com.belvelix.ogm.TestSdk.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.util.Consumer;

import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.OriginModule;
import com.belvelix.ogm.TestSdk;
import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityModuleTest {

    private Application app;
    private TelephonyManager telephony;
    private SubscriptionInfo home;
    private SubscriptionInfo roaming;

    /** Two SIMs: 1 in Germany on LTE, 2 in France on NR, 2 carrying data. */
    @Before
    public void setUp() {
        app = TestSdk.app();
        telephony = app.getSystemService(TelephonyManager.class);
        // The default manager reports "us", unlike both SIMs, so the no-permission test can tell
        // that its value came from here.
        shadowOf(telephony).setNetworkCountryIso("us");
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony.subscription", true);
        home = sim(1, "de", TelephonyManager.NETWORK_TYPE_LTE);
        roaming = sim(2, "fr", TelephonyManager.NETWORK_TYPE_NR);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(home, roaming);
        // Subscription 2 carries data, so the active subscription is the French one until a test
        // changes it.
        ShadowSubscriptionManager.setActiveDataSubscriptionId(2);
    }

    private SubscriptionInfo sim(int id, String country, int networkType) {
        // Each SIM gets its own TelephonyManager, registered on the default one under its id, so
        // per-subscription lookups return it; the SubscriptionInfo carries only the id.
        TelephonyManager sim = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(sim).setNetworkCountryIso(country);
        shadowOf(sim).setDataNetworkType(networkType);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(id, sim);
        return SubscriptionInfoBuilder.newBuilder().setId(id).buildSubscriptionInfo();
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.stopAll();
    }

    @Test
    public void describesEverySubscriptionAndTheOneCarryingData() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        OriginMobile mobile = start(ConnectivityModule.ofProvider());
        ConnectivityModule connectivity = mobile.getModule(ConnectivityModule.class);

        ConnectivityDescriptor descriptor = connectivity.descriptor();
        // Worked values: subscription 1 is "de" on LTE, giving 6, and the data-carrying
        // subscription 2 is "fr" on NR, giving 7.
        assertEquals(2, descriptor.subscriptions().size());
        assertEquals("de", descriptor.subscriptions().get(0).networkCountryCode());
        assertEquals(6, descriptor.subscriptions().get(0).connectionType());
        assertEquals("fr", descriptor.activeSubscription().networkCountryCode());
        assertEquals(7, descriptor.activeSubscription().connectionType());
        // The instance holds the same descriptor the module reports.
        assertEquals(descriptor, mobile.descriptorOf(connectivity));

        // The descriptor is written as field 1. readTag consumes that tag, and readMessage merges
        // the body into an empty descriptor, which must come back equal.
        ByteBuffer written = new ProtobufWriter().writeMessage(1, descriptor).finish();
        ProtobufReader reader = new ProtobufReader(written);
        reader.readTag();
        assertEquals(descriptor, reader.readMessage(ConnectivityDescriptor.ofBuilder().build()));
    }

    @Test
    public void withoutPhoneStatePermissionOnlyTheTelephonyViewIsGiven() throws Exception {
        ConnectivityDescriptor descriptor = start(ConnectivityModule.ofProvider())
                .getModule(ConnectivityModule.class).descriptor();

        // Without the permission, only the default manager is described: "us", with connection
        // type 0, the value the mapping gives UNKNOWN, and no active subscription.
        assertEquals(1, descriptor.subscriptions().size());
        assertEquals("us", descriptor.subscriptions().get(0).networkCountryCode());
        assertEquals(0, descriptor.subscriptions().get(0).connectionType());
        assertNull(descriptor.activeSubscription());
    }

    @Test
    public void networkTypesMapToConnectionTypes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        int[][] mapping = {
            {TelephonyManager.NETWORK_TYPE_NR, 7},
            {TelephonyManager.NETWORK_TYPE_LTE, 6},
            {TelephonyManager.NETWORK_TYPE_HSPAP, 5},
            {TelephonyManager.NETWORK_TYPE_EDGE, 4},
            {TelephonyManager.NETWORK_TYPE_GSM, 3},
            {TelephonyManager.NETWORK_TYPE_UNKNOWN, 0},
        };
        // Each network type is set on the default manager and mapped through describeSubscription.
        // For example, HSPAP gives 5 and GSM gives 3.
        for (int[] pair : mapping) {
            shadowOf(telephony).setDataNetworkType(pair[0]);
            assertEquals(pair[1], DefaultConnectivityModule.describeSubscription(telephony, app).connectionType());
        }

        ConnectivityModule connectivity = start(ConnectivityModule.ofProvider()).getModule(ConnectivityModule.class);
        ConnectivityDescriptor.Builder builder = ConnectivityDescriptor.ofBuilder();
        new DefaultConnectivityModule(connectivity).populate(builder, app);
        assertNull(builder.build().activeSubscription());
    }

    @Test
    public void subscriptionAndActiveDataChangesReachDescriptorCallbacks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        OriginMobile mobile = start(ConnectivityModule.ofProvider());
        ConnectivityModule connectivity = mobile.getModule(ConnectivityModule.class);
        List<Map<OriginModule, ProtobufMessage>> updates = new CopyOnWriteArrayList<>();
        Consumer<Map<OriginModule, ProtobufMessage>> callback = updates::add;
        mobile.registerDescriptorsUpdateCallback(callback);

        // The data subscription is switched to 1 and the listener the module registered is fired
        // by hand; the latest update must then show "de" as active.
        ShadowSubscriptionManager.setActiveDataSubscriptionId(1);
        ((TelephonyCallback.ActiveDataSubscriptionIdListener) shadowOf(telephony).getLastTelephonyCallback())
                .onActiveDataSubscriptionIdChanged(1);
        until(() -> !updates.isEmpty() && latest(updates, connectivity).activeSubscription().networkCountryCode().equals("de"));

        // Here nothing calls a listener by hand, yet the module must still see home as the only
        // subscription and publish a one-entry update.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(home);
        until(() -> latest(updates, connectivity).subscriptions().size() == 1);
        // After the updates, the published descriptor and the module's own are the same object.
        assertSame(mobile.descriptorOf(connectivity), connectivity.descriptor());
    }

    /**
     * Updates are keyed by module and hold plain ProtobufMessage values, so this module's entry in
     * the newest update is cast back.
     */
    private static ConnectivityDescriptor latest(List<Map<OriginModule, ProtobufMessage>> updates, ConnectivityModule module) {
        return (ConnectivityDescriptor) updates.get(updates.size() - 1).get(module);
    }
}
