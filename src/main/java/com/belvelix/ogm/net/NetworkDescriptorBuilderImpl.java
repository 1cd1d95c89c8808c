/*
 * Holds each NetworkDescriptor property in a nullable field, with the primitives boxed, so that
 * null means unset. Setters fill a field and return this. build and the package-private getters
 * pass each field through required, which throws IllegalStateException naming the property. The
 * copy constructor starts from an existing descriptor's values.
 */
package com.belvelix.ogm.net;

import android.util.SparseBooleanArray;

import java.net.InetAddress;
import java.util.List;

/**
 * The concrete NetworkDescriptor.Builder. A property left unset refuses build().
 */
final class NetworkDescriptorBuilderImpl extends NetworkDescriptor.Builder {
    SparseBooleanArray connectionTypes;
    /**
     * Boxed so that null can mean unset; the same holds for the Integer fields.
     */
    private Byte capabilities;
    private Integer downstreamKbps;
    private Integer upstreamKbps;
    List<InetAddress> linkNames;
    private String httpProxyHost;
    private String bssid;

    NetworkDescriptorBuilderImpl() {}

    /**
     * The references are copied, so connectionTypes and linkNames are the same objects the source
     * holds.
     */
    NetworkDescriptorBuilderImpl(NetworkDescriptor source) {
        connectionTypes = source.connectionTypes();
        capabilities = source.capabilities();
        downstreamKbps = source.downstreamKbps();
        upstreamKbps = source.upstreamKbps();
        linkNames = source.linkNames();
        httpProxyHost = source.httpProxyHost();
        bssid = source.bssid();
    }

    /**
     * Returns the value unchanged, or throws if it is null.
     */
    private static <T> T required(T value, String name) {
        if (value == null) {
            throw new IllegalStateException("Property \"" + name + "\" has not been set");
        }
        return value;
    }

    @Override
    SparseBooleanArray connectionTypes() {
        return required(connectionTypes, "connectionTypes");
    }

    @Override
    NetworkDescriptorBuilderImpl setConnectionTypes(SparseBooleanArray value) {
        connectionTypes = value;
        return this;
    }

    @Override
    byte capabilities() {
        // Unboxes only after required has ruled out null.
        return required(capabilities, "capabilities");
    }

    @Override
    NetworkDescriptorBuilderImpl setCapabilities(byte value) {
        capabilities = value;
        return this;
    }

    @Override
    public NetworkDescriptor.Builder downstreamKbps(int value) {
        downstreamKbps = value;
        return this;
    }

    @Override
    public NetworkDescriptor.Builder upstreamKbps(int value) {
        upstreamKbps = value;
        return this;
    }

    @Override
    public NetworkDescriptor.Builder linkNames(List<InetAddress> value) {
        linkNames = value;
        return this;
    }

    @Override
    public NetworkDescriptor.Builder httpProxyHost(String value) {
        httpProxyHost = value;
        return this;
    }

    @Override
    public NetworkDescriptor.Builder bssid(String value) {
        bssid = value;
        return this;
    }

    @Override
    public NetworkDescriptor build() {
        // Checks run in argument order, so the first unset property is the one reported: with
        // nothing set, the message names connectionTypes.
        return new NetworkDescriptor(required(connectionTypes, "connectionTypes"),
                required(capabilities, "capabilities"),
                required(downstreamKbps, "downstreamKbps"),
                required(upstreamKbps, "upstreamKbps"),
                required(linkNames, "linkNames"),
                required(httpProxyHost, "httpProxyHost"),
                required(bssid, "bssid"));
    }
}
