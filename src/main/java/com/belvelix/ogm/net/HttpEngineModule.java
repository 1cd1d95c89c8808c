package com.belvelix.ogm.net;

import android.content.Context;
import android.net.http.ConnectionMigrationOptions;
import android.net.http.DnsOptions;
import android.net.http.HttpEngine;

import com.belvelix.ogm.OriginMobile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public final class HttpEngineModule extends RemoteServiceModule {
    public final HttpEngine engine;

    public HttpEngineModule(OriginMobile sdk, Context context, Provider provider) {
        super(sdk, provider);
        // HTTP/2 and QUIC are enabled with the HTTP cache off; DNS and connection-migration
        // options are passed as the raw ints shown.
        engine = new HttpEngine.Builder(context)
            .setEnableHttp2(true)
            .setEnableQuic(true)
            .setEnableHttpCache(0, 0L)
            .setDnsOptions(new DnsOptions.Builder()
                .setStaleDns(2)
                .setUseHttpStackDnsResolver(1)
                .build())
            .setConnectionMigrationOptions(new ConnectionMigrationOptions.Builder()
                .setAllowNonDefaultNetworkUsage(1)
                .setDefaultNetworkMigration(1)
                .setPathDegradationMigration(1)
                .build())
            .build();
    }

    @Override
    public final HttpURLConnection openConnection(URL url) throws IOException {
        // A null url fails here, with a NullPointerException before the engine is reached.
        Objects.requireNonNull(url);
        var conn = (HttpURLConnection) engine.openConnection(url);
        // Only the read timeout is set per connection; the connect timeout stays at the engine
        // default.
        conn.setReadTimeout(readTimeoutMs);
        return conn;
    }
}
