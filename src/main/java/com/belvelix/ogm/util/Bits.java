/*
 * Builds int and long masks for a single bit or an inclusive bit range. It also computes the
 * ceiling of the base-2 logarithm of a value, with a floor of 1.
 */
package com.belvelix.ogm.util;

public class Bits {
    public static final int SIZE_OF_INT = Integer.SIZE;
    public static final int SIZE_OF_LONG = Long.SIZE;

    public static int intMaskOf(int offset) {
        assert offset >= 0 && offset < SIZE_OF_INT;
        return 1 << offset;
    }

    public static long longMaskOf(int offset) {
        assert offset >= 0 && offset < SIZE_OF_LONG;
        return 1L << offset;
    }

    public static int intMaskOfRange(int lowerInclusive, int upperInclusive) {
        assert lowerInclusive <= upperInclusive &&  lowerInclusive >= 0 && upperInclusive < SIZE_OF_INT;
        // The first term keeps bits from lowerInclusive upward and the second keeps bits up to
        // upperInclusive. For example, 2..4 gives ...11100 & 0b11111 = 0b11100.
        return (0 - intMaskOf(lowerInclusive)) & (~0 >>> (SIZE_OF_INT-1 - upperInclusive));
    }

    public static long longMaskOfRange(int lowerInclusive, int upperInclusive) {
        assert lowerInclusive <= upperInclusive && lowerInclusive >= 0 && upperInclusive < SIZE_OF_LONG;
        return (0L - longMaskOf(lowerInclusive)) & (~0L >>> (SIZE_OF_LONG-1 - upperInclusive));
    }

    public static int sizeOfUnsigned(long value) {
        if (value == 0L || value == 1L) {
            return 1;
        }
        // Takes the index of the highest set bit, plus one unless the value is an exact power of
        // two. So 8 gives 3, 9 gives 4, and 0 or 1 give 1.
        int n = (SIZE_OF_LONG-1) - Long.numberOfLeadingZeros(value);
        if ((value & (value-1)) != 0) {
            n++;
        }
        return n;
    }
}
