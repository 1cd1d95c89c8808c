/*
 * Runs RemoteServiceModule against local HTTPS backends, each of which echoes request payloads,
 * answers the host-list request with its configured root and shard hosts, and records the ids in
 * every POST it receives. Each test starts its backends through backend(), starts an SDK whose
 * provider points the root host at one of them, and sends requests. It then checks both the
 * answers and each backend's posts list, which shows the order of calls the module made: a
 * host-list request to a root before any batched requests, then the batches themselves.
 */
package com.belvelix.ogm.net;

import static com.belvelix.ogm.TestSdk.await;
import static com.belvelix.ogm.TestSdk.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import backend.RemoteServiceBackend;

import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.TestSdk;
import com.belvelix.ogm.util.ProtobufReader;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceModuleTest {

    /**
     * Expected ids of the first POST a module sends to a root: the host-list request alone, before
     * any queued request goes out.
     */
    private static final List<Long> HOST_LIST = Collections.singletonList(RemoteServiceBackend.HOST_LIST_REQUEST);

    /**
     * Every backend made through backend(), so tearDown stops it even when a test fails partway.
     */
    private final List<RemoteServiceBackend> backends = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Installs a default HTTPS socket factory that trusts the backends' certificate; without
        // it the module's connections to localhost would fail the TLS handshake.
        RemoteServiceBackend.trustOnClientSide();
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.stopAll();
        for (RemoteServiceBackend backend : backends)
            backend.stop();
    }

    /**
     * Port 0 lets the server take a free port; a fixed port is passed only to bring a stopped
     * host's address back to life.
     */
    private RemoteServiceBackend backend(int port) throws Exception {
        RemoteServiceBackend backend = new RemoteServiceBackend(port);
        backends.add(backend);
        return backend;
    }

    private static RemoteServiceModule remote(RemoteServiceModule.Provider provider) throws Exception {
        return start(provider).getModule(RemoteServiceModule.class);
    }

    private static ByteBuffer utf8(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Blocks on the answer and decodes all of its remaining bytes as UTF-8, so a failed request
     * surfaces here as await's exception.
     */
    private static String text(ListenableFuture<ByteBuffer> answer) throws Exception {
        return StandardCharsets.UTF_8.decode(await(answer)).toString();
    }

    @Test
    public void requestsTravelTogetherAndTypedAnswersAreMerged() throws Exception {
        RemoteServiceBackend backend = backend(0);
        RemoteServiceModule remote = remote(RemoteServiceModule.ofProvider().rootServiceHost(backend.host()));
        NetworkDescriptor network = NetworkDescriptor.ofBuilder().upstreamKbps(640).bssid("02:00:00:00:00:01")
                .linkNames(Arrays.asList(InetAddress.getByName("192.0.2.1"))).build();

        // The empty descriptor is the prototype the echoed bytes are merged into, so this future
        // yields a NetworkDescriptor equal to the one sent.
        ListenableFuture<NetworkDescriptor> typed = remote.sendRequest(1L, network, NetworkDescriptor.ofBuilder().build());
        // With no prototype, the same message comes back as its encoded bytes, which the check
        // below decodes by hand.
        ListenableFuture<ByteBuffer> message = remote.sendRequest(2L, network);
        ListenableFuture<ByteBuffer> raw = remote.sendRequest(3L, utf8("ping"));

        assertEquals(network, await(typed));
        assertEquals(network, NetworkDescriptor.ofBuilder().build().mergeFrom(new ProtobufReader(await(message))));
        assertEquals("ping", text(raw));
        // All three ids arrived in one POST, in call order, after the host-list POST; requests
        // queued before the first exchange therefore travel together.
        assertEquals(Arrays.asList(HOST_LIST, Arrays.asList(1L, 2L, 3L)), backend.posts);
    }

    @Test
    public void aNonzeroStatusFailsTheRequest() throws Exception {
        RemoteServiceBackend backend = backend(0);
        RemoteServiceModule remote = remote(RemoteServiceModule.ofProvider().rootServiceHost(backend.host()));

        // Id 5 is sent without a payload, so the backend answers status 1 with the text "no
        // payload". The module turns that nonzero status into a failed future whose message
        // prefixes the body with "request failed: ".
        ExecutionException failed = assertThrows(ExecutionException.class, () -> await(remote.sendRequest(5L)));
        assertEquals("request failed: no payload", failed.getCause().getMessage());
    }

    @Test
    public void moreThanABatchTravelsInSeveralPasses() throws Exception {
        RemoteServiceBackend backend = backend(0);
        RemoteServiceModule remote = remote(RemoteServiceModule.ofProvider().rootServiceHost(backend.host())
                .exchangeBatchSize(2));
        List<ListenableFuture<ByteBuffer>> answers = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            answers.add(remote.sendRequest(10L + i, utf8("r" + i)));

        for (int i = 0; i < 5; i++)
            assertEquals("r" + i, text(answers.get(i)));
        int sent = 0;
        // The sublist skips the first POST, which is the host-list request, so only batched ids
        // are counted; five requests with a batch size of 2 need at least three posts, such as 2 +
        // 2 + 1.
        for (List<Long> post : backend.posts.subList(1, backend.posts.size())) {
            assertTrue(post.size() <= 2);
            sent += post.size();
        }
        assertEquals(5, sent);
    }

    @Test
    public void hostResolutionFollowsARootThatNamesAnotherRoot() throws Exception {
        RemoteServiceBackend first = backend(0);
        RemoteServiceBackend second = backend(0);
        // The first backend's host list names the second as root. The module must therefore ask
        // the second for its own host list, whose empty root means the second is itself the root,
        // before it sends request 7 there.
        first.root = second.host();
        RemoteServiceModule remote = remote(RemoteServiceModule.ofProvider().rootServiceHost(first.host()));

        assertEquals("moved", text(remote.sendRequest(7L, utf8("moved"))));
        assertEquals(Arrays.asList(HOST_LIST), first.posts);
        assertEquals(Arrays.asList(HOST_LIST, Arrays.asList(7L)), second.posts);
    }

    @Test
    public void shardsGoToTheHostThatTheHostListGives() throws Exception {
        RemoteServiceBackend root = backend(0);
        RemoteServiceBackend shard = backend(0);
        root.shards.put(3, shard.host());
        RemoteServiceModule remote = remote(RemoteServiceModule.ofProvider().rootServiceHost(root.host()));
        // The high 32 bits hold 3, matching the shard entry put on the root, while 6L below has a
        // high word of 0 and so stays with the root.
        long sharded = (3L << 32) | 5L;

        assertEquals("far", text(remote.sendRequest(sharded, utf8("far"))));
        assertEquals("near", text(remote.sendRequest(6L, utf8("near"))));
        // The shard receives no host-list request: its host comes from the root's list alone.
        assertEquals(Arrays.asList(Arrays.asList(sharded)), shard.posts);
        assertEquals(Arrays.asList(HOST_LIST, Arrays.asList(6L)), root.posts);
    }

    @Test
    public void aShardBatchFailingBesideTheFirstWaitsForTheRetry() throws Exception {
        RemoteServiceBackend root = backend(0);
        RemoteServiceBackend shard = backend(0);
        // While down is set, the shard records each POST and answers 503, so the far request fails
        // its first attempt.
        shard.down = true;
        root.shards.put(3, shard.host());
        RemoteServiceModule remote = remote(RemoteServiceModule.ofProvider().rootServiceHost(root.host())
                .postRetryDelay(1, TimeUnit.SECONDS));

        ListenableFuture<ByteBuffer> far = remote.sendRequest(3L << 32, utf8("far"));
        // The root's batch is answered even though the shard's batch failed beside it.
        assertEquals("near", text(remote.sendRequest(6L, utf8("near"))));
        Thread.sleep(300);
        // After 300 ms the shard has still seen only one POST, because the next attempt waits for
        // the 1-second retry delay.
        assertEquals(1, shard.posts.size());
        // Once the shard answers again, the delayed retry delivers the far answer.
        shard.down = false;
        assertEquals("far", text(far));
    }

    @Test
    public void unreachableHostIsRetriedAndDestroyFailsWhatIsQueued() throws Exception {
        RemoteServiceBackend gone = backend(0);
        // The stopped server's host string keeps its port, so nothing is listening there while the
        // module keeps retrying.
        gone.stop();
        String host = gone.host();
        // host() has the form "localhost:port", so the text after the colon is the port.
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        OriginMobile mobile = start(RemoteServiceModule.ofProvider().rootServiceHost(host)
                .postRetryDelay(100, TimeUnit.MILLISECONDS));
        RemoteServiceModule remote = mobile.getModule(RemoteServiceModule.class);

        ListenableFuture<ByteBuffer> retried = remote.sendRequest(8L, utf8("again"));
        Thread.sleep(300);
        // Three retry periods have passed without a server, yet the request has not failed;
        // unreachable posts are retried instead of failing the future.
        assertFalse(retried.isDone());
        // A new backend on the same port is reached by the next retry.
        RemoteServiceBackend back = backend(port);
        assertEquals("again", text(retried));

        back.stop();
        // With the backend gone again this request can only wait in the queue, and shutting the
        // SDK down fails it with "module destroyed".
        ListenableFuture<ByteBuffer> queued = remote.sendRequest(9L, utf8("never"));
        mobile.shutdown();
        ExecutionException failed = assertThrows(ExecutionException.class, () -> await(queued));
        assertEquals("module destroyed", failed.getCause().getMessage());
    }

    @Test
    public void savedHostsServeANewInstanceWithTheSameRootOnly() throws Exception {
        RemoteServiceBackend backend = backend(0);
        RemoteServiceBackend other = backend(0);
        backend.shards.put(3, other.host());
        String root = backend.host();

        text(remote(RemoteServiceModule.ofProvider().rootServiceHost(root)).sendRequest(1L, utf8("a")));
        // A second instance with the same root reuses the hosts saved by the first, so it sends
        // the shard request straight to the other backend.
        RemoteServiceModule again = remote(RemoteServiceModule.ofProvider().rootServiceHost(root));
        assertEquals("b", text(again.sendRequest(3L << 32, utf8("b"))));
        // The root got only one host-list request, from the first instance.
        assertEquals(Arrays.asList(HOST_LIST, Arrays.asList(1L)), backend.posts);
        assertEquals(Arrays.asList(Arrays.asList(3L << 32)), other.posts);

        // A module whose root is the other backend does not reuse the hosts saved under a
        // different root, so its first POST there is a host-list request.
        text(remote(RemoteServiceModule.ofProvider().rootServiceHost(other.host())).sendRequest(2L, utf8("c")));
        assertEquals(HOST_LIST, other.posts.get(1));
    }
}
