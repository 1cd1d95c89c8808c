/*
 * Holds protobuf wire-format limits and the zigzag mappings between signed integers and the
 * unsigned varints that carry them. Each method is a pure bit operation with no shared state.
 */
package com.belvelix.ogm.util;

/**
 * Wire format sizes and the zigzag mappings of signed varints.
 */
public final class ProtobufConstants {
    public static final int MAX_VARINT_SIZE = 10;
    public static final int MAX_INT_VARINT_SIZE = 5;
    /**
     * A tag is the field number shifted left by three type bits, so field numbers fit in 29 bits:
     * 536870911.
     */
    public static final int MAX_TAG = (1 << 29) - 1;
    public static final int BITS_PER_TYPE = 3;
    public static final int TYPES_MASK = (1 << BITS_PER_TYPE) - 1;

    // Zigzag keeps small negatives short: 0, -1, 1, -2 map to 0, 1, 2, 3.
    public static long varintOfSignedLong(long value) {
        return (value << 1) ^ (value >> 63);
    }

    public static long varintOfSignedInt(int value) {
        // The zigzag is done in 32 bits and then widened without sign, so -1 gives 1 and
        // Integer.MIN_VALUE gives 4294967295.
        return Integer.toUnsignedLong((value << 1) ^ (value >> 31));
    }

    public static long signedLongOfVarint(long varint) {
        // The low bit restores the sign. For example, 3 gives (3 >>> 1) ^ -(1) = 1 ^ -1 = -2.
        return (varint >>> 1) ^ -(varint & 1);
    }

    public static int signedIntOfVarint(long varint) {
        return (int) signedLongOfVarint(varint);
    }

    private ProtobufConstants() {}
}
