/*
 * Starts the SDK in onCreate with the remote-service and anti-fraud modules and completes the sdk
 * future when initialization reports back. onResume does nothing until that future is done. After
 * that it runs its work once: it sends two remote requests, shows a challenge page and queues a
 * script, and leaves each result in a public future for callers to wait on. onDestroy shuts the
 * SDK down only if it has started. serviceHost must be set before onCreate, because onCreate reads
 * it and so does onResume.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.belvelix.ogm.ChallengeView;
import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.antifraud.AntiFraudController;
import com.belvelix.ogm.antifraud.AntiFraudModule;
import com.belvelix.ogm.net.NetworkDescriptor;
import com.belvelix.ogm.net.RemoteServiceModule;
import com.belvelix.ogm.util.BiConsumer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A host app's screen: it starts the SDK, and once the SDK is up and the screen is in front, it
 * talks to the remote service and shows a challenge page.
 */
public class ExampleActivity extends Activity {

    /** Where the remote service runs. */
    public static String serviceHost;

    /**
     * Completed through the BiConsumer handed to initialize. Every reader checks isDone first, so
     * no lifecycle method blocks on it.
     */
    public final SettableFuture<OriginMobile> sdk = SettableFuture.create();
    /**
     * Also marks that the work has run: once it is non-null, later resumes send nothing again.
     */
    public ListenableFuture<NetworkDescriptor> typed;
    public ListenableFuture<ByteBuffer> raw;
    public ListenableFuture<ChallengeView> challenge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OriginMobile.initializer()
                .context(this)
                .addModule(RemoteServiceModule.ofProvider().rootServiceHost(serviceHost))
                .addModule(AntiFraudModule.ofProvider())
                .initialize(BiConsumer.intoFuture(sdk));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume before the SDK is up leaves every future null, and the next resume after
        // start-up does the work.
        if (!sdk.isDone() || typed != null)
            return;

        // Cannot block, because isDone was checked above.
        OriginMobile mobile = Futures.getUnchecked(sdk);
        RemoteServiceModule remote = mobile.getModule(RemoteServiceModule.class);
        NetworkDescriptor network = NetworkDescriptor.ofBuilder()
                .downstreamKbps(12000).upstreamKbps(3000).bssid("02:00:00:00:00:01").build();
        typed = remote.sendRequest(42L, network, NetworkDescriptor.ofBuilder().build());
        raw = remote.sendRequest(43L, ByteBuffer.wrap("ping".getBytes(StandardCharsets.UTF_8)));

        AntiFraudController antiFraud = mobile.getModule(AntiFraudModule.class).controller;
        challenge = antiFraud.showChallenge("https://" + serviceHost + "/challenge");
        antiFraud.evaluateJavascript("document.title = 'checked';");
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed before start-up finished skips shutdown instead of waiting for the
        // SDK.
        if (sdk.isDone())
            Futures.getUnchecked(sdk).shutdown();
        super.onDestroy();
    }
}
