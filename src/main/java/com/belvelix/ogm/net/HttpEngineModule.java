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
        // HTTP/2 and QUIC are enabled with the HTTP cache off, stale DNS off, the stack's own
        // resolver on, and every connection migration allowed.
        engine = new HttpEngine.Builder(context)
            .setEnableHttp2(true)
            .setEnableQuic(true)
            .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISABLED, 0L)
            .setDnsOptions(new DnsOptions.Builder()
                .setStaleDns(DnsOptions.DNS_OPTION_DISABLED)
                .setUseHttpStackDnsResolver(DnsOptions.DNS_OPTION_ENABLED)
                .build())
            .setConnectionMigrationOptions(new ConnectionMigrationOptions.Builder()
                .setAllowNonDefaultNetworkUsage(ConnectionMigrationOptions.MIGRATION_OPTION_ENABLED)
                .setDefaultNetworkMigration(ConnectionMigrationOptions.MIGRATION_OPTION_ENABLED)
                .setPathDegradationMigration(ConnectionMigrationOptions.MIGRATION_OPTION_ENABLED)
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
