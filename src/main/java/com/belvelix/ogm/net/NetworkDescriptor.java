/*
 * Holds a snapshot of a network: a set of connection-type keys, a capability bitmask byte,
 * downstream and upstream bandwidth, link addresses, an HTTP proxy host and a BSSID. It converts
 * these to and from protobuf fields 1 to 7. Instances come from the AutoBuilder-generated builder,
 * either through ofBuilder for defaults or through toBuilder to copy an existing value. writeTo
 * emits each field by number. mergeFrom reads such a stream over a copy of this instance, and the
 * repeated fields 1 and 5 in the stream replace the existing set or list rather than extending it.
 */
package com.belvelix.ogm.net;

import android.util.SparseBooleanArray;

import androidx.annotation.Nullable;
import androidx.annotation.ReturnThis;

import com.google.auto.value.AutoBuilder;
import com.belvelix.ogm.util.Bits;
import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class NetworkDescriptor implements ProtobufMessage {
    /**
     * Bit positions in the capabilities byte, passed as n to capability and hasCapability.
     */
    public static final int CAPABILITY_VALIDATED = 0;
    public static final int CAPABILITY_INTERNET = 1;
    public static final int CAPABILITY_MMS = 2;
    public static final int CAPABILITY_NOT_ROAMING = 3;
    public static final int CAPABILITY_UNMETERED = 4;

    /**
     * The keys present here are the connection types. The builder's connectionType removes keys
     * set to false, and mergeFrom stores only true. The accessor returns this array itself.
     */
    private final SparseBooleanArray connectionTypes;
    private final byte capabilities;
    private final int downstreamKbps;
    private final int upstreamKbps;
    private final List<InetAddress> linkNames;
    private final String httpProxyHost;
    private final String bssid;

    /**
     * Defaults are zero for the numbers, an empty list and empty strings. The array is assigned
     * directly because connectionType and clearConnectionTypes reach it through connectionTypes()
     * rather than through a setter.
     */
    public static Builder ofBuilder() {
        final NetworkDescriptorBuilderImpl builder = new NetworkDescriptorBuilderImpl();
        builder.connectionTypes = new SparseBooleanArray();
        return builder
                .setCapabilities((byte) 0)
                .downstreamKbps(0)
                .upstreamKbps(0)
                .linkNames(Collections.emptyList())
                .httpProxyHost("")
                .bssid("");
    }

    @AutoBuilder
    public static abstract class Builder {
        abstract SparseBooleanArray connectionTypes();

        abstract NetworkDescriptorBuilderImpl setConnectionTypes(SparseBooleanArray value);

        /**
         * Mutates the array in place, and false deletes the key instead of storing false, so the
         * array lists only the types that are set.
         */
        public Builder connectionType(final int type, final boolean value) {
            final SparseBooleanArray types = connectionTypes();
            if (value) {
                types.put(type, true);
            } else {
                types.delete(type);
            }
            return this;
        }

        public Builder clearConnectionTypes() {
            connectionTypes().clear();
            return this;
        }

        abstract byte capabilities();

        abstract NetworkDescriptorBuilderImpl setCapabilities(byte value);

        /**
         * Widens the byte to 0..255, then ORs in or masks out Bits.intMaskOf(n). For example, bits
         * 0x01 with a mask of 0x10 give 0x11 for true, and false then gives 0x01 again.
         */
        public Builder capability(final int n, final boolean value) {
            final int bits = (capabilities() & 0xFF);
            final int bit = Bits.intMaskOf(n);
            return setCapabilities((byte) (value ? (bits | bit) : (bits & ~bit)));
        }

        public Builder clearCapabilities() {
            return setCapabilities((byte) 0);
        }

        @ReturnThis
        public abstract Builder downstreamKbps(int value);

        @ReturnThis
        public abstract Builder upstreamKbps(int value);

        @ReturnThis
        public abstract Builder linkNames(List<InetAddress> value);

        @ReturnThis
        public abstract Builder httpProxyHost(String value);

        @ReturnThis
        public abstract Builder bssid(String value);

        public abstract NetworkDescriptor build();

        Builder() {}
    }

    NetworkDescriptor(final SparseBooleanArray connectionTypes,
                      final byte capabilities,
                      final int downstreamKbps,
                      final int upstreamKbps,
                      final List<InetAddress> linkNames,
                      final String httpProxyHost,
                      final String bssid) {
        this.connectionTypes = connectionTypes;
        this.capabilities = capabilities;
        this.downstreamKbps = downstreamKbps;
        this.upstreamKbps = upstreamKbps;
        this.linkNames = linkNames;
        this.httpProxyHost = httpProxyHost;
        this.bssid = bssid;
    }

    @Override
    public NetworkDescriptor mergeFrom(ProtobufReader r) {
        // toBuilder's clone is swapped back for this instance's own array so the identity check
        // under tag 1 can tell whether the stream has supplied any types yet. The array is
        // replaced before its first write, so this instance's array is not modified.
        final NetworkDescriptorBuilderImpl b = toBuilder().setConnectionTypes(connectionTypes);

        while (r.hasRemaining()) {
            switch (r.readTag()) {
                case 1:  // connection type
                {
                    // the first occurrence replaces the shared array with a fresh one
                    SparseBooleanArray buffer = b.connectionTypes();
                    // On the first tag 1 the existing types are dropped, and later tags add to the
                    // new array. A stream carrying types 2 and 5 therefore leaves exactly {2, 5}.
                    if (buffer == connectionTypes) {
                        buffer = new SparseBooleanArray(1);
                        b.connectionTypes = buffer;
                    }
                    buffer.put(r.readUnsignedInt(), true);
                    break;
                }

                case 2:  // capabilities, a single byte
                    // Only the first byte of the field's payload is used.
                    b.setCapabilities(r.readByteBufferView().get());
                    break;

                case 3:  // downstream kbps
                    b.downstreamKbps(r.readUnsignedInt());
                    break;

                case 4:  // upstream kbps
                    b.upstreamKbps(r.readUnsignedInt());
                    break;

                case 5: {
                    List<InetAddress> buffer = b.linkNames;
                    if (buffer == null) {
                        throw new IllegalStateException("Property \"linkNames\" has not been set");
                    }
                    // Same replacement as tag 1: the inherited list, which may be the immutable
                    // empty list from ofBuilder, is never added to.
                    if (buffer == linkNames) {
                        buffer = new ArrayList<>(1);
                        b.linkNames = buffer;
                    }
                    final byte[] address = r.readByteArray();
                    // getByAddress accepts only 4- or 16-byte arrays, and any other length
                    // surfaces here as an IllegalStateException.
                    try {
                        buffer.add(InetAddress.getByAddress(address));
                    } catch (Exception ex) {
                        throw new IllegalStateException("malformed name", ex);
                    }
                    break;
                }

                case 6:  // http proxy host
                    b.httpProxyHost(r.readUtf8());
                    break;

                case 7:  // bssid
                    b.bssid(r.readUtf8());
                    break;

                default:
                    // Unknown field numbers are skipped, so streams with extra fields still parse.
                    r.readAndDiscard();
            }
        }

        return b.build();
    }

    @Override
    public void writeTo(ProtobufWriter w) {
        // Fields 3, 4, 6 and 7 are written even when zero or empty, while capabilities is written
        // only when non-zero. The write order differs from the field numbers, which mergeFrom
        // tolerates because it dispatches on each tag.
        w.writeUnsignedInt(3, downstreamKbps)
         .writeUnsignedInt(4, upstreamKbps)
         .writeUtf8(6, httpProxyHost)
         .writeUtf8(7, bssid);
        final int numConnectionTypeFlags = connectionTypes.size();
        for (int i = 0; i < numConnectionTypeFlags; ++i) {
            // Keys holding false are skipped, matching mergeFrom, which can only restore true
            // entries.
            if (connectionTypes.valueAt(i)) {
                w.writeUnsignedInt(1, connectionTypes.keyAt(i));
            }
        }
        if (capabilities != 0) {
            w.writeByteArray(2, new byte[]{capabilities});
        }
        for (final InetAddress addr : linkNames) {
            // getAddress gives the raw 4 or 16 bytes that mergeFrom passes back to getByAddress.
            w.writeByteArray(5, addr.getAddress());
        }
    }

    public Builder toBuilder() {
        // The array is cloned so that builder edits through connectionType cannot change this
        // instance.
        return new NetworkDescriptorBuilderImpl(this)
                .setConnectionTypes(connectionTypes.clone());
    }

    public SparseBooleanArray connectionTypes() {
        return connectionTypes;
    }

    /**
     * An absent key reads as false.
     */
    public boolean hasConnectionType(final int type) {
        return connectionTypes.get(type);
    }

    public byte capabilities() { return capabilities; }

    public boolean hasCapability(final int n) {
        // Tests the same mask that the builder's capability sets, so
        // hasCapability(CAPABILITY_INTERNET) is true after capability(CAPABILITY_INTERNET, true).
        return (capabilities & Bits.intMaskOf(n)) != 0;
    }

    public int downstreamKbps() {
        return downstreamKbps;
    }

    public int upstreamKbps() {
        return upstreamKbps;
    }

    public List<InetAddress> linkNames() {
        return linkNames;
    }

    public String httpProxyHost() {
        return httpProxyHost;
    }

    public String bssid() {
        return bssid;
    }

    @Override
    public int hashCode() {
        // Covers the same seven fields that equals compares.
        return Objects.hash(connectionTypes,
                            capabilities,
                            downstreamKbps,
                            upstreamKbps,
                            linkNames,
                            httpProxyHost,
                            bssid);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof also rejects null.
        if (!(obj instanceof NetworkDescriptor)) {
            return false;
        }
        final NetworkDescriptor v = (NetworkDescriptor)obj;
        return Objects.equals(connectionTypes, v.connectionTypes)
                && capabilities == v.capabilities
                && downstreamKbps == v.downstreamKbps
                && upstreamKbps == v.upstreamKbps
                && Objects.equals(linkNames, v.linkNames)
                && Objects.equals(httpProxyHost, v.httpProxyHost)
                && Objects.equals(bssid, v.bssid);
    }
}
