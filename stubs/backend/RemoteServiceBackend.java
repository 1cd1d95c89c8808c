// Stand-in for the remote service's backend, which can't be had here: a small HTTPS server on a
// loopback port that speaks RemoteServiceModule's batch protocol. Request field i holds
// {1: fixed64 id, 2: payload}; the answer's field i holds {1: status, 2: body}. The host-list
// request gets the configured root and shard hosts, any other request its payload echoed, and
// one without a payload status 1 with a short error text. Its certificate, localhost.p12 beside
// this file, is a self-signed one for localhost.
package backend;

import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class RemoteServiceBackend {

    public static final long HOST_LIST_REQUEST = 1869374824L;

    private static final String KEY_STORE = "stubs/backend/localhost.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;

    /** The root the host list names; empty means this server itself. */
    public volatile String root = "";
    /** The host list's shard-to-host entries. */
    public final Map<Integer, String> shards = new ConcurrentHashMap<>();
    /** While set, each POST is recorded and answered 503, as by a backend that is down. */
    public volatile boolean down;
    /** The request ids of each POST received, in order. */
    public final List<List<Long>> posts = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free one. */
    public RemoteServiceBackend(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Has this side's HTTPS connections trust the stand-in's certificate. */
    public static void trustOnClientSide() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext().getSocketFactory());
    }

    private void handle(HttpExchange exchange) throws IOException {
        ProtobufReader request = new ProtobufReader(ByteBuffer.wrap(exchange.getRequestBody().readAllBytes()));
        ProtobufWriter response = new ProtobufWriter();
        List<Long> ids = new ArrayList<>();
        while (request.hasRemaining()) {
            int index = request.readTag();
            ProtobufReader entry = new ProtobufReader(request.readByteBufferView());
            long id = 0;
            ByteBuffer payload = null;
            while (entry.hasRemaining()) {
                switch (entry.readTag()) {
                    case 1: id = entry.readFixedLong(); break;
                    case 2: payload = entry.readByteBufferView(); break;
                    default: entry.readAndDiscard();
                }
            }
            ids.add(id);
            ByteBuffer answer = id == HOST_LIST_REQUEST ? hostList() : payload;
            response.writeMessage(index, writer -> writer
                    .writeUnsignedInt(1, answer == null ? 1 : 0)
                    .writeByteBuffer(2, answer != null ? answer
                            : ByteBuffer.wrap("no payload".getBytes(StandardCharsets.UTF_8))));
        }
        posts.add(ids);
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        ByteBuffer body = response.finish();
        exchange.sendResponseHeaders(200, body.remaining());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body.array(), body.arrayOffset() + body.position(), body.remaining());
        }
    }

    private ByteBuffer hostList() {
        ProtobufWriter writer = new ProtobufWriter().writeUtf8(1, root);
        for (Map.Entry<Integer, String> shard : shards.entrySet()) {
            writer.writeMessage(2, entry -> entry.writeUnsignedInt(1, shard.getKey()).writeUtf8(2, shard.getValue()));
        }
        return writer.finish();
    }
}
