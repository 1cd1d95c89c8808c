/*
 * An immutable protobuf message holding the device's subscriptions and the index of the active
 * one. Builder supplies the defaults: an empty list and -1. mergeFrom reads fields over this
 * descriptor's values and returns a new descriptor, leaving this one unchanged. Both construction
 * paths wrap the list in a read-only view before storing it.
 */
package com.belvelix.ogm.net;

import androidx.annotation.Nullable;
import androidx.annotation.ReturnThis;

import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The device's subscriptions and which of them carries data, -1 for none.
 */
public final class ConnectivityDescriptor implements ProtobufMessage {
    private final List<SubscriptionDescriptor> subscriptions;
    /**
     * Index into subscriptions, or -1 for none. It is not range-checked, so any other out-of-range
     * value makes activeSubscription throw IndexOutOfBoundsException.
     */
    private final int activeSubscriptionIndex;

    private ConnectivityDescriptor(List<SubscriptionDescriptor> subscriptions, int activeSubscriptionIndex) {
        this.subscriptions = subscriptions;
        this.activeSubscriptionIndex = activeSubscriptionIndex;
    }

    public static Builder ofBuilder() {
        return new Builder();
    }

    public List<SubscriptionDescriptor> subscriptions() {
        return subscriptions;
    }

    /**
     * With subscriptions [a, b] and index 1 this returns b; with -1 it returns null.
     */
    public @Nullable SubscriptionDescriptor activeSubscription() {
        return activeSubscriptionIndex == -1 ? null : subscriptions.get(activeSubscriptionIndex);
    }

    @Override
    public void writeTo(ProtobufWriter w) {
        // Field 1 holds the repeated subscriptions and field 2 holds the index.
        w.writeRepeatedMessage(1, subscriptions)
         .writeInt(2, activeSubscriptionIndex);
    }

    @Override
    public ConnectivityDescriptor mergeFrom(ProtobufReader r) {
        // Starts from this descriptor's values, so a field absent from the input keeps its current
        // value.
        List<SubscriptionDescriptor> subscriptions = this.subscriptions;
        int activeSubscriptionIndex = this.activeSubscriptionIndex;
        while (r.hasRemaining()) {
            switch (r.readTag()) {
                case 1:
                    // The subscriptions read replace this descriptor's list rather than extend it.
                    subscriptions = r.readRepeatedMessage(subscriptions, this.subscriptions,
                            SubscriptionDescriptor.ofBuilder().build());
                    break;
                case 2:
                    // If field 2 appears more than once, the last value read wins.
                    activeSubscriptionIndex = r.readInt();
                    break;
                default:
                    // Unknown tags are skipped, so fields added later do not break reading.
                    r.readAndDiscard();
            }
        }
        return new ConnectivityDescriptor(Collections.unmodifiableList(subscriptions), activeSubscriptionIndex);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares.
        return Objects.hash(subscriptions, activeSubscriptionIndex);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ConnectivityDescriptor)) {
            return false;
        }
        final ConnectivityDescriptor v = (ConnectivityDescriptor) obj;
        // List equality is ordered, so the same subscriptions in another order are not equal.
        return subscriptions.equals(v.subscriptions) && activeSubscriptionIndex == v.activeSubscriptionIndex;
    }

    public static final class Builder {
        /**
         * An empty list and -1 describe a device with no subscription carrying data.
         */
        private List<SubscriptionDescriptor> subscriptions = Collections.emptyList();
        private int activeSubscriptionIndex = -1;

        private Builder() {}

        @ReturnThis
        public Builder subscriptions(List<SubscriptionDescriptor> subscriptions) {
            this.subscriptions = subscriptions;
            return this;
        }

        @ReturnThis
        public Builder activeSubscriptionIndex(int activeSubscriptionIndex) {
            this.activeSubscriptionIndex = activeSubscriptionIndex;
            return this;
        }

        public ConnectivityDescriptor build() {
            // The list is wrapped in a read-only view, not copied.
            return new ConnectivityDescriptor(Collections.unmodifiableList(subscriptions), activeSubscriptionIndex);
        }
    }
}
