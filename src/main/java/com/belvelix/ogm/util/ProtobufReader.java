package com.belvelix.ogm.util;

import android.util.Pair;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A protobuf parser, with convenience methods for specific field types.
 * Length-delimited fields (like byte arrays) can be read as views without copying.
 *
 * Create a single reader instance for a given buffer whenever possible.
 * {@link ByteBuffer#duplicate} can be used to share a source buffer across different readers.
 *
 * The reader operates in a state machine-like fashion. After calling {@link #readTag} once,
 * a read method of the corresponding WireType must be used to read the field:
 * <ul>
 * <li>VARINT (int32, int64, uint32, uint64, bool) can be read with {@link #readInt}, {@link #readLong}, {@link #readUnsignedInt}, {@link #readUnsignedLong} or {@link #readBoolean}</li>
 * <li>FIXED64 (fixed64, sfixed64, double) can be read with {@link #readFixedLong} or {@link #readFixedDouble}</li>
 * <li>FIXED32 (fixed32, sfixed32, float) can be read with {@link #readFixedInt} or {@link #readFixedFloat}</li>
 * <li>SEQUENCE (string, bytes, embedded messages, packed repeated fields) can be read against the API</li>
 * </ul>
 *
 * Packed repeated fields are parsed as an array of the primitive type instead of individual
 * values of the underlying field type ({@link #readLongArray} rather than multiple
 * {@link #readLong} calls). Similar for FIXED*.
 *
 * Not thread-safe. Methods such as {@link #readByteBufferView} return views into the buffer.
 * A tag must be read before any field value can be read.
 */
public final class ProtobufReader {
    private final ByteBuffer buffer;
    /**
     * The read methods check this and reset it to -1, so each tag allows exactly one value read.
     */
    int wireType; // wire type of the pending field, or -1 when none is pending
    public boolean hasRemaining() { return buffer.hasRemaining(); }

    /**
     * Reads a base-128 varint of at most MAX_VARINT_SIZE bytes, low 7 bits first; e.g. bytes 0xAC
     * 0x02 give 0x2C + (2 << 7) = 300.
     */
    final long readVarint() {
        // Counts bytes read so far and scales the 7-bit shift for the next byte.
        int shift = 1;
        int next = buffer.get() & 0xFF;
        // One-byte fast path for values under 128.
        if (next < 0x80) {
            return next;
        }

        long result = next & 0x7FL;
        while (shift < ProtobufConstants.MAX_VARINT_SIZE) {
            next = buffer.get() & 0xFF;
            result |= (next & 0x7FL) << (shift * 7);
            if (next < 0x80) {
                // the last byte of a maximal-length varint may only carry the lowest bit
                if (shift != ProtobufConstants.MAX_VARINT_SIZE - 1 || next < 2) {
                    return result;
                }
                break;
            }

            shift++;
        }
        // Reached when the varint runs to its maximal size without ending, or its last byte has
        // too many bits; a buffer ending mid-varint throws BufferUnderflowException from get()
        // instead.
        throw new IllegalStateException("malformed varint");
    }

    /**
     * Reads the tag of the next field. The resulting call operates on it.
     */
    public int readTag() {
        long key = readVarint();
        // The low bits hold the wire type and the rest the field number; key 0x08 means field 1,
        // wire type 0.
        int wireType = (int) (key & ProtobufConstants.TYPES_MASK);
        int fieldNumber = (int) (key >>> ProtobufConstants.BITS_PER_TYPE);
        // Rejects keys above 32 bits, wire types above 5, and field number 0 or above MAX_TAG.
        Preconditions.checkState(Long.compareUnsigned(key, 0xFFFFFFFFL) <= 0
                && 0 <= wireType && wireType <= 5
                && 1 <= fieldNumber && fieldNumber <= ProtobufConstants.MAX_TAG, "malformed key: %s", key);
        this.wireType = wireType;
        return fieldNumber;
    }

    /** If the current field is of wire type VARINT. */
    public boolean isNextVarint() {
        return wireType == 0;
    }

    /** If the current field is of wire type FIXED64. */
    public boolean isNextFixed64() {
        return wireType == 1;
    }

    /** If the current field is of wire type FIXED32. */
    public boolean isNextFixed32() {
        return wireType == 5;
    }

    /** If the current field is of wire type SEQUENCE. */
    public boolean isNextSequence() {
        return wireType == 2;
    }

    /** Reads the unsigned long at the current field position. */
    public long readUnsignedLong()
    {
        Preconditions.checkState(wireType == 0);
        wireType = -1;
        return readVarint();
    }

    /** Reads the long at the current field position. */
    public long readLong()
    {
        // Converts the raw varint with signedLongOfVarint, so which signed encoding is read
        // depends on that function.
        return ProtobufConstants.signedLongOfVarint(readUnsignedLong());
    }

    /** Reads the unsigned int (int32) at the current field position. */
    public int readUnsignedInt()
    {
        // uint32 keeps only the low 32 bits, so values of 2^31 and above come back negative.
        return (int) (readUnsignedLong() & 0xFFFFFFFFL);
    }

    /** Reads the int (int32) at the current field position. */
    public int readInt()
    {
        return ProtobufConstants.signedIntOfVarint(readUnsignedLong());
    }

    /** Reads the bool at the current field position. */
    public boolean readBoolean()
    {
        return readUnsignedLong() != 0;
    }

    /** Reads the 64 bits as a long at the current field position. */
    public long readFixedLong()
    {
        Preconditions.checkState(wireType == 1);
        wireType = -1;
        // Fixed fields are little-endian; the constructor guarantees the buffer order.
        return buffer.getLong();
    }

    /** Reads the 32 bits as an int at the current field position. */
    public int readFixedInt()
    {
        Preconditions.checkState(wireType == 5);
        wireType = -1;
        return buffer.getInt();
    }

    /** Reads the double at the current field position. */
    public double readFixedDouble()
    {
        return Double.longBitsToDouble(readFixedLong());
    }

    /** Reads the float at the current field position. */
    public float readFixedFloat()
    {
        return Float.intBitsToFloat(readFixedInt());
    }

    /** Reads the length-delimited field at the current field position.
     * Returns a view of the underlying buffer, instead of a copy. */
    public ByteBuffer readByteBufferView()
    {
        Preconditions.checkState(wireType == 2);
        wireType = -1;
        long length = readVarint();
        int intLength;
        try {
            // Lengths beyond int range become -1 so the check below rejects them with a single
            // message.
            intLength = Math.toIntExact(length);
        } catch (ArithmeticException e) {
            intLength = -1;
        }
        Preconditions.checkState(intLength >= 0, "malformed length: %d", length);
        ByteBuffer r;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The index-based slice exists only from API 34; both branches yield a view of
            // intLength bytes starting at the current position.
            r = buffer.slice(buffer.position(), intLength);
        } else {
            r = buffer.duplicate();
            // limit() throws IllegalArgumentException when the length runs past the buffer's
            // limit.
            r.limit(r.position() + intLength);
            r = r.slice();
        }
        // Advances past the field so the next tag is read after it.
        buffer.position(buffer.position() + r.remaining());
        // slice() resets byte order to big-endian, so little-endian is set again for fixed-width
        // reads from the view.
        return r.order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads the length-delimited field at the current field position.
     * Returns a copy. */
    public byte[] readByteArray()
    {
        ByteBuffer view = readByteBufferView();
        byte[] result = new byte[view.remaining()];
        view.get(result);
        return result;
    }

    /** Reads multiple packed unsigned longs (uint64) at the current field position. */
    public long[] readUnsignedLongArray()
    {
        return readPackedLongs(false);
    }

    /** Reads multiple packed longs (int64) at the current field position.  */
    public long[] readLongArray()
    {
        return readPackedLongs(true);
    }

    /** Reads multiple packed unsigned ints (uint32) at the current field position. */
    public int[] readUnsignedIntArray()
    {
        return readPackedInts(false);
    }

    /** Reads multiple packed ints (int32) at the current field position. */
    public int[] readIntArray()
    {
        return readPackedInts(true);
    }

    /** Reads multiple packed bools at the current field position. */
    public boolean[] readBooleanArray()
    {
        ProtobufReader in = new ProtobufReader(readByteBufferView());
        // Every varint takes at least one byte, so the byte count bounds the element count.
        boolean[] result = new boolean[in.buffer.remaining()];
        int n = 0;
        while (in.hasRemaining()) {
            result[n++] = in.readVarint() != 0;
        }
        if (n != result.length) {
            result = Arrays.copyOf(result, n);
        }
        return result;
    }

    /** Reads multiple packed 8-byte long/doubles at the current field position. */
    public long[] readFixedLongArray()
    {
        ByteBuffer view = readByteBufferView();
        // A length that is not a multiple of 8 would otherwise silently drop the trailing bytes.
        Preconditions.checkState(view.remaining() % 8 == 0, "misaligned fixed length");
        // Inherits the view's little-endian order.
        LongBuffer asLongs = view.asLongBuffer();
        long[] result = new long[asLongs.remaining()];
        asLongs.get(result);
        return result;
    }

    /** Reads multiple packed 4-byte int/floats at the current field position. */
    public int[] readFixedIntArray()
    {
        ByteBuffer view = readByteBufferView();
        Preconditions.checkState(view.remaining() % 4 == 0, "misaligned fixed length");
        IntBuffer asInts = view.asIntBuffer();
        int[] result = new int[asInts.remaining()];
        asInts.get(result);
        return result;
    }

    /** Reads multiple packed 8-byte double values at the current field position. */
    public double[] readFixedDoubleArray()
    {
        ByteBuffer view = readByteBufferView();
        Preconditions.checkState(view.remaining() % 8 == 0, "misaligned fixed length");
        DoubleBuffer asDoubles = view.asDoubleBuffer();
        double[] result = new double[asDoubles.remaining()];
        asDoubles.get(result);
        return result;
    }

    /** Reads multiple packed 4-byte float values at the current field position. */
    public float[] readFixedFloatArray()
    {
        ByteBuffer view = readByteBufferView();
        Preconditions.checkState(view.remaining() % 4 == 0, "misaligned fixed length");
        FloatBuffer asFloats = view.asFloatBuffer();
        float[] result = new float[asFloats.remaining()];
        asFloats.get(result);
        return result;
    }

    /** Reads a string (UTF-8) at the current field position. A copy is made. */
    public String readUtf8()
    {
        return StandardCharsets.UTF_8.decode(readByteBufferView()).toString();
    }

    /**
     * Reads a field containing a map entry (as in
     * {@code map<string, string> -> message XEntry {string key; string value}}
     * at the current field position.
     *
     * Returns field 1 in first and field 2 in second; missing fields are empty.
     */
    public Pair<String, String> readUtf8Pair()
    {
        // Reads the map entry in its own reader over the sub-buffer; any field other than 1 or 2
        // throws.
        ProtobufReader subReader = new ProtobufReader(readByteBufferView());
        String left = "";
        String right = "";
        while (subReader.hasRemaining()) {
            switch (subReader.readTag()) {
                case 1:
                    left = subReader.readUtf8();
                    break;
                case 2:
                    right = subReader.readUtf8();
                    break;
                default:
                    throw new IllegalStateException("unexpected tag");
            }
        }
        return new Pair<>(left, right);
    }

    /** Reads a message field at the current position and merges it into {@code into}. */
    public <M extends ProtobufMessage> M readMessage(M into)
    {
        // The sub-reader is bounded to the message bytes, so mergeFrom cannot read past the field.
        return (M) into.mergeFrom(new ProtobufReader(readByteBufferView()));
    }

    /** Reads one element of a repeated message field at the current position into
     * {@code into} and appends it to {@code aggregate}, or to a newly allocated list
     * when {@code aggregate} is the same list as {@code prototypes}.
     * Returns the list that was appended to.
     */
    public <M extends ProtobufMessage> List<M> readRepeatedMessage(
            List<M> aggregate, List<M> prototypes, M into
    )
    {
        // A list identical to prototypes is treated as the shared default and never mutated; a new
        // list replaces it on first use.
        if (prototypes == aggregate) {
            aggregate = new ArrayList<>(1);
        }
        aggregate.add(readMessage(into));
        return aggregate;
    }


    /**
     * Reads the current position and discards the results.
     */
    public void readAndDiscard()
    {
        // Skips the pending field by its wire type; with no pending tag, or a group type 3 or 4,
        // it throws.
        switch (wireType) {
            case 0:
                // Calls readVarint directly, so unlike the other branches wireType is not reset to
                // -1 here.
                readVarint();
                break;
            case 1:
                readFixedLong();
                break;
            case 5:
                readFixedInt();
                break;
            case 2:
                readByteBufferView();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    public ProtobufReader(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            // Non-little-endian buffers are resliced rather than reordered, so the caller's buffer
            // keeps its order and position, and the reader starts at offset 0 of the remaining
            // bytes.
            buffer = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        }
        this.buffer = buffer;
        wireType = -1;
    }

    private long[] readPackedLongs(boolean signed) {
        ProtobufReader rd = new ProtobufReader(readByteBufferView());
        // Preallocates from the byte count divided by the min expression; the array doubles plus
        // one when full and is trimmed to the count at the end.
        long[] result = new long[rd.buffer.remaining() /
                Math.min(ProtobufConstants.MAX_VARINT_SIZE / 2, 1)];
        int n = 0;
        while (rd.hasRemaining()) {
            long next = rd.readVarint();
            if (result.length == n) {
                result = Arrays.copyOf(result, 2 * result.length + 1);
            }
            result[n++] = signed ? ProtobufConstants.signedLongOfVarint(next) : next;
        }
        if (n != result.length) {
            result = Arrays.copyOf(result, n);
        }
        return result;
    }

    private int[] readPackedInts(boolean signed) {
        ProtobufReader rd = new ProtobufReader(readByteBufferView());
        int[] result = new int[rd.buffer.remaining() /
                Math.min(ProtobufConstants.MAX_INT_VARINT_SIZE / 2, 1)];
        int n = 0;
        while (rd.hasRemaining()) {
            long next = rd.readVarint();
            if (result.length == n) {
                result = Arrays.copyOf(result, 2 * result.length + 1);
            }
            result[n++] = signed ? ProtobufConstants.signedIntOfVarint(next) : (int) (next & 0xFFFFFFFFL);
        }
        if (n != result.length) {
            result = Arrays.copyOf(result, n);
        }
        return result;
    }
}
