/*
 * A value for one SIM subscription that writes itself as protobuf fields 1 to 10 and reads itself
 * back from them. Builder sets fields on a private instance, and build hands out a clone.
 * toBuilder also starts from a clone, so no built descriptor changes afterwards. mergeFrom reads
 * fields over a copy of this descriptor, so fields absent from the input keep this descriptor's
 * values, and unknown tags are skipped. equals and hashCode both cover all ten fields, so two
 * descriptors built from empty builders are equal and hash alike.
 */
package com.belvelix.ogm.net;

import androidx.annotation.Nullable;
import androidx.annotation.ReturnThis;

import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;

import java.util.Objects;

/**
 * One SIM subscription. Every value has a default, so an empty builder builds a descriptor equal
 * to any other empty one.
 */
public final class SubscriptionDescriptor implements ProtobufMessage, Cloneable {
    /**
     * The int fields default to 0.
     */
    private int id;
    private int carrierId;
    /**
     * String fields default to empty, so equals can call equals on them without a null check
     * unless a setter was given null.
     */
    private String carrierName = "";
    private String countryCode = "";
    private String operatorCode = "";
    private String operatorName = "";
    private String networkOperatorCode = "";
    private String networkOperatorName = "";
    private String networkCountryCode = "";
    /**
     * Written and read as unsigned, unlike id and carrierId.
     */
    private int connectionType;

    /**
     * Private, so instances come only from ofBuilder, toBuilder and clones.
     */
    private SubscriptionDescriptor() {}

    public static Builder ofBuilder() {
        return new Builder(new SubscriptionDescriptor());
    }

    public Builder toBuilder() {
        return new Builder(copy());
    }

    /**
     * A shallow clone is enough, because every field is an int or a String.
     */
    private SubscriptionDescriptor copy() {
        try {
            return (SubscriptionDescriptor) clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    public int id() { return id; }

    public int carrierId() { return carrierId; }

    public String carrierName() { return carrierName; }

    public String countryCode() { return countryCode; }

    public String operatorCode() { return operatorCode; }

    public String operatorName() { return operatorName; }

    public String networkOperatorCode() { return networkOperatorCode; }

    public String networkOperatorName() { return networkOperatorName; }

    public String networkCountryCode() { return networkCountryCode; }

    /**
     * 0 none, 3 mobile of another kind, 4 2G, 5 3G, 6 LTE, 7 NR.
     */
    public int connectionType() { return connectionType; }

    @Override
    public void writeTo(ProtobufWriter w) {
        // Empty strings are left out by the writer; a field left out keeps the receiver's value.
        w.writeInt(1, id)
         .writeInt(2, carrierId)
         .writeUtf8(3, carrierName)
         .writeUtf8(4, countryCode)
         .writeUtf8(5, operatorCode)
         .writeUtf8(6, operatorName)
         .writeUtf8(7, networkOperatorCode)
         .writeUtf8(8, networkOperatorName)
         .writeUtf8(9, networkCountryCode)
         .writeUnsignedInt(10, connectionType);
    }

    @Override
    public SubscriptionDescriptor mergeFrom(ProtobufReader r) {
        // Works on a copy, so merging never changes this descriptor.
        final Builder b = toBuilder();
        while (r.hasRemaining()) {
            switch (r.readTag()) {
                // A repeated field keeps its last value: if field 1 reads 3 and then 7, id ends as
                // 7.
                case 1: b.id(r.readInt()); break;
                case 2: b.carrierId(r.readInt()); break;
                case 3: b.carrierName(r.readUtf8()); break;
                case 4: b.countryCode(r.readUtf8()); break;
                case 5: b.operatorCode(r.readUtf8()); break;
                case 6: b.operatorName(r.readUtf8()); break;
                case 7: b.networkOperatorCode(r.readUtf8()); break;
                case 8: b.networkOperatorName(r.readUtf8()); break;
                case 9: b.networkCountryCode(r.readUtf8()); break;
                // Read as unsigned, to match writeUnsignedInt in writeTo.
                case 10: b.connectionType(r.readUnsignedInt()); break;
                // Skips a field whose tag is not 1 to 10 and goes on reading.
                default: r.readAndDiscard();
            }
        }
        // Copies once more, so the merge result shares no instance with the builder.
        return b.build();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal descriptors hash alike.
        return Objects.hash(id, carrierId, carrierName, countryCode, operatorCode, operatorName,
                networkOperatorCode, networkOperatorName, networkCountryCode, connectionType);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof SubscriptionDescriptor)) {
            return false;
        }
        final SubscriptionDescriptor v = (SubscriptionDescriptor) obj;
        // Strings are compared by content.
        return id == v.id
                && carrierId == v.carrierId
                && carrierName.equals(v.carrierName)
                && countryCode.equals(v.countryCode)
                && operatorCode.equals(v.operatorCode)
                && operatorName.equals(v.operatorName)
                && networkOperatorCode.equals(v.networkOperatorCode)
                && networkOperatorName.equals(v.networkOperatorName)
                && networkCountryCode.equals(v.networkCountryCode)
                && connectionType == v.connectionType;
    }

    public static final class Builder {
        /**
         * Changed in place by every setter; callers receive it only through the copy that build
         * makes.
         */
        private final SubscriptionDescriptor value;

        /**
         * Private, so each builder starts from its own fresh or copied instance.
         */
        private Builder(SubscriptionDescriptor value) {
            this.value = value;
        }

        @ReturnThis
        public Builder id(int id) {
            value.id = id;
            return this;
        }

        @ReturnThis
        public Builder carrierId(int carrierId) {
            value.carrierId = carrierId;
            return this;
        }

        @ReturnThis
        public Builder carrierName(String carrierName) {
            value.carrierName = carrierName;
            return this;
        }

        @ReturnThis
        public Builder countryCode(String countryCode) {
            value.countryCode = countryCode;
            return this;
        }

        @ReturnThis
        public Builder operatorCode(String operatorCode) {
            value.operatorCode = operatorCode;
            return this;
        }

        @ReturnThis
        public Builder operatorName(String operatorName) {
            value.operatorName = operatorName;
            return this;
        }

        @ReturnThis
        public Builder networkOperatorCode(String networkOperatorCode) {
            value.networkOperatorCode = networkOperatorCode;
            return this;
        }

        @ReturnThis
        public Builder networkOperatorName(String networkOperatorName) {
            value.networkOperatorName = networkOperatorName;
            return this;
        }

        @ReturnThis
        public Builder networkCountryCode(String networkCountryCode) {
            value.networkCountryCode = networkCountryCode;
            return this;
        }

        @ReturnThis
        public Builder connectionType(int connectionType) {
            value.connectionType = connectionType;
            return this;
        }

        /**
         * Builds a copy, so later setter calls leave the built descriptor as it is.
         */
        public SubscriptionDescriptor build() {
            return value.copy();
        }
    }
}
