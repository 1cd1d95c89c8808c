/*
 * Encodes fields in the protocol buffers wire format into a growable little-endian ByteBuffer, and
 * each chained public write method appends one tag and its payload. Every write passes through
 * reserve, which may swap in a larger buffer, so code has to read the buffer field again after any
 * call that can grow it. For length-delimited values whose size is not known in advance (packed
 * varints, packed booleans, nested messages), reserveLength leaves a gap for the header, the data
 * is written after the gap, and patchLength then writes the real header and slides the data back.
 * finish hands out the written bytes and resets the writer for reuse.
 */
package com.belvelix.ogm.util;

import android.util.Pair;

import androidx.core.util.Consumer;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class ProtobufWriter {

    /**
     * The bytes before position are the output so far, and reserve replaces this field whenever it
     * grows.
     */
    private ByteBuffer buffer;

    public ProtobufWriter() {
        buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Makes sure count bytes remain and returns the live buffer. On growth, the new capacity is
     * the larger of double-plus-one and exactly enough. For example, with capacity 64, 10 bytes
     * free and count 100, it becomes max(129, 164) = 164. Math.addExact throws ArithmeticException
     * instead of wrapping.
     */
    private ByteBuffer reserve(int count) {
        final ByteBuffer buf = buffer;
        if (buf.remaining() >= count) {
            return buf;
        } else {
            final int capacity = buf.capacity();
            final int newCapacity = Math.max(capacity * 2 + 1, Math.addExact(capacity, count));
            // flip limits the old buffer to the bytes already written, so put copies exactly those
            // and leaves the new position just after them. Absolute positions saved earlier, such
            // as length_pos, therefore stay valid.
            buffer = ByteBuffer.allocate(newCapacity).order(ByteOrder.LITTLE_ENDIAN).put((ByteBuffer) buf.flip());
            return buffer;
        }
    }

    /**
     * Checks offset and length against the caller's array, then skips two int-varint maximums of
     * space for a tag and a length. It returns where that gap starts, which patchLength needs
     * later.
     */
    private int reserveLength(int offset, int length, int arrayLength) {
        Objects.checkFromIndexSize(offset, length, arrayLength);
        final int length_size = ProtobufConstants.MAX_INT_VARINT_SIZE;
        reserve(length_size + length_size);

        final int position = buffer.position();
        buffer.position(position + length_size + length_size);

        return position;
    }

    /*
     * Length-delimited entries: space for the tag and length is reserved at its maximum size up front,
     * then the real tag and length are written afterwards and the data is moved back behind them.
     */
    private void patchLength(int fieldNumber, int length_pos) {
        final int length_sizes = ProtobufConstants.MAX_INT_VARINT_SIZE * 2;
        final int data_pos = length_pos + length_sizes;
        // Everything written since reserveLength counts as payload; for example, three packed
        // one-byte values give data_length 3.
        final int data_length = buffer.position() - data_pos;

        if (data_length == 0) {
            // nothing was written: drop the reserved bytes
            buffer.position(length_pos);
        } else {
            // The duplicate shares storage but has its own position and limit, so it can read the
            // payload while buffer writes the real header in front of it. With a one-byte tag and
            // a one-byte length for 3 data bytes, the header fills length_pos and length_pos+1,
            // the data lands at length_pos+2, and the position ends at length_pos+5.
            final ByteBuffer dup = buffer.duplicate();
            dup.position(data_pos).limit(data_pos + data_length);

            buffer.position(length_pos);
            writeTag(fieldNumber, 2)
                    .writeVarint(data_length)
                    .buffer.put(dup);
        }
    }

    /**
     * Writes the range as one packed length-delimited field, passing signed values through
     * varintOfSignedLong first. Reserving length times the maximum varint size up front means the
     * loop's own reserve calls do not grow the buffer. A zero length writes nothing, because
     * patchLength drops the empty gap.
     */
    private ProtobufWriter writePackedLongs(boolean signed, int fieldNumber, long[] values, int offset, int length) {
        final int length_pos = reserveLength(offset, length, values.length);
        reserve(length * ProtobufConstants.MAX_VARINT_SIZE);
        while (length-- > 0) {
            long value = values[offset++];
            if (signed) {
                value = ProtobufConstants.varintOfSignedLong(value);
            }
            writeVarint(value);
        }
        patchLength(fieldNumber, length_pos);
        return this;
    }

    /**
     * Unsigned ints are widened with Integer.toUnsignedLong, so -1 becomes 0xFFFFFFFF and takes
     * five varint bytes rather than a full 64-bit encoding. Signed ints go through
     * varintOfSignedInt.
     */
    private ProtobufWriter writePackedInts(boolean signed, int fieldNumber, int[] values, int offset, int length) {
        final int length_pos = reserveLength(offset, length, values.length);
        reserve(length * ProtobufConstants.MAX_INT_VARINT_SIZE);
        while (length-- > 0) {
            long value;
            final int self = values[offset++];
            if (signed) {
                value = ProtobufConstants.varintOfSignedInt(self);
            } else {
                value = Integer.toUnsignedLong(self);
            }
            writeVarint(value);
        }
        patchLength(fieldNumber, length_pos);
        return this;
    }

    /**
     * For fixed-width packed arrays the byte count is known up front, so the tag and length are
     * written directly with no patching. The returned buffer is positioned for length*size data
     * bytes, and the inner reserve calls do not replace it because the space is already reserved.
     * An empty range writes no field.
     */
    private ByteBuffer reserveFixedPacked(int fieldNumber, int size, int offset, int length, int arrayLength) {
        Objects.checkFromIndexSize(offset, length, arrayLength);

        if (length == 0) {
            return buffer;
        } else {
            final int data_size = length * size;
            final int size_sizes = ProtobufConstants.MAX_VARINT_SIZE * 2;
            reserve(size_sizes + data_size);
            return writeTag(fieldNumber, 2)
                    .writeVarint(data_size)
                    .buffer;
        }
    }

    // all varint values are handed to writeVarint as unsigned longs;
    // signed values go through varintOfSignedLong / varintOfSignedInt first.

    final ProtobufWriter writeVarint(long value) {
        // Emits seven bits per byte, low group first, setting the high bit on every byte but the
        // last. For example, 300 becomes 0xAC 0x02, since (300 & 0x7F) | 0x80 is 0xAC and 300 >>>
        // 7 is 2. The unsigned compare and unsigned shift let negative longs encode as full 64-bit
        // values.
        ByteBuffer buf = reserve(ProtobufConstants.MAX_VARINT_SIZE);
        for (int i = 0; i < ProtobufConstants.MAX_VARINT_SIZE; i++) {
            if (Long.compareUnsigned(value, 0x80) < 0) {
                buf.put((byte) (value & 0xFF));
                break;
            } else {
                buf.put((byte) ((value & 0x7F) | 0x80));
                value >>>= 7;
            }
        }
        return this;
    }

    final ProtobufWriter writeTag(int fieldNumber, int wiretype) {
        // Field numbers outside 1..MAX_TAG throw IllegalArgumentException. The wire type sits in
        // the low bits below BITS_PER_TYPE; callers pass 0 for varints, 1 for 64-bit values, 2 for
        // length-delimited values and 5 for 32-bit values.
        Preconditions.checkArgument(fieldNumber >= 1 && fieldNumber <= ProtobufConstants.MAX_TAG);
        return writeVarint(Integer.toUnsignedLong((fieldNumber << ProtobufConstants.BITS_PER_TYPE) | wiretype));
    }

    public ProtobufWriter writeUnsignedLong(int fieldNumber, long value) {
        final int max_size = ProtobufConstants.MAX_VARINT_SIZE;
        // Reserving room for both the tag and the value at once means at most one reallocation for
        // the whole field.
        reserve(max_size + max_size);
        return writeTag(fieldNumber, 0).writeVarint(value);
    }

    public ProtobufWriter writeLong(int fieldNumber, long value) {
        return writeUnsignedLong(fieldNumber, ProtobufConstants.varintOfSignedLong(value));
    }

    public ProtobufWriter writeUnsignedInt(int fieldNumber, int value) {
        return writeUnsignedLong(fieldNumber, Integer.toUnsignedLong(value));
    }

    public ProtobufWriter writeInt(int fieldNumber, int value) {
        return writeUnsignedLong(fieldNumber, ProtobufConstants.varintOfSignedInt(value));
    }

    public ProtobufWriter writeBoolean(int fieldNumber, boolean value) {
        reserve(1 + ProtobufConstants.MAX_VARINT_SIZE);
        // The single byte 0 or 1 is already the varint encoding of false or true.
        writeTag(fieldNumber, 0)
                .buffer.put(value ? (byte) 1 : 0);
        return this;
    }

    public ProtobufWriter writeFixedLong(int fieldNumber, long value) {
        reserve(8 + ProtobufConstants.MAX_VARINT_SIZE);
        // The value goes out in little-endian order because every buffer that reserve creates
        // carries that byte order.
        writeTag(fieldNumber, 1)
                .buffer.putLong(value);
        return this;
    }

    public ProtobufWriter writeFixedInt(int fieldNumber, int value) {
        reserve(4 + ProtobufConstants.MAX_VARINT_SIZE);
        writeTag(fieldNumber, 5)
                .buffer.putInt(value);
        return this;
    }

    public ProtobufWriter writeFixedDouble(int fieldNumber, double value) {
        // doubleToLongBits keeps the IEEE bit pattern but folds every NaN into one canonical NaN.
        return writeFixedLong(fieldNumber, Double.doubleToLongBits(value));
    }

    public ProtobufWriter writeFixedFloat(int fieldNumber, float value) {
        return writeFixedInt(fieldNumber, Float.floatToIntBits(value));
    }

    public ProtobufWriter writeByteBuffer(int fieldNumber, ByteBuffer buf) {
        // An empty source writes no field. Otherwise all of the source's remaining bytes are
        // copied, and its position advances to its limit.
        if (!buf.hasRemaining()) {
            return this;
        } else {
            reserve(2 * ProtobufConstants.MAX_VARINT_SIZE + buf.remaining());
            writeTag(fieldNumber, 2)
                    .writeVarint(buf.remaining())
                    .buffer.put(buf);
            return this;
        }
    }

    public ProtobufWriter writeByteArray(int fieldNumber, byte[] array, int offset, int length) {
        // ByteBuffer.wrap throws IndexOutOfBoundsException if offset and length fall outside the
        // array.
        return writeByteBuffer(fieldNumber, ByteBuffer.wrap(array, offset, length));
    }

    public ProtobufWriter writeByteArray(int fieldNumber, byte[] array) {
        return writeByteArray(fieldNumber, array, 0, array.length);
    }

    public ProtobufWriter writeUnsignedLongArray(int fieldNumber, long[] values, int offset, int length) {
        return writePackedLongs(false, fieldNumber, values, offset, length);
    }

    public ProtobufWriter writeUnsignedLongArray(int fieldNumber, long[] values) {
        return writeUnsignedLongArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeLongArray(int fieldNumber, long[] values, int offset, int length) {
        return writePackedLongs(true, fieldNumber, values, offset, length);
    }

    public ProtobufWriter writeLongArray(int fieldNumber, long[] values) {
        return writePackedLongs(true, fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeUnsignedIntArray(int fieldNumber, int[] values, int offset, int length) {
        return writePackedInts(false, fieldNumber, values, offset, length);
    }

    public ProtobufWriter writeUnsignedIntArray(int fieldNumber, int[] values) {
        return writeUnsignedIntArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeIntArray(int fieldNumber, int[] values, int offset, int length) {
        return writePackedInts(true, fieldNumber, values, offset, length);
    }

    public ProtobufWriter writeIntArray(int fieldNumber, int[] values) {
        return writePackedInts(true, fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeBooleanArray(int fieldNumber, boolean[] values, int offset, int length) {
        final int length_pos = reserveLength(offset, length, values.length);
        // Each boolean takes exactly one byte, so reserving length bytes is enough, and buf stays
        // the live buffer throughout the loop.
        final ByteBuffer buf = reserve(length);
        while (length-- > 0) {
            buf.put(values[offset++] ? (byte) 1 : 0);
        }
        patchLength(fieldNumber, length_pos);
        return this;
    }

    public ProtobufWriter writeBooleanArray(int fieldNumber, boolean[] values) {
        return writeBooleanArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeFixedLongArray(int fieldNumber, long[] values, int offset, int length) {
        final ByteBuffer buf = reserveFixedPacked(fieldNumber, 8, offset, length, values.length);
        while (length-- > 0) {
            buf.putLong(values[offset++]);
        }
        return this;
    }

    public ProtobufWriter writeFixedLongArray(int fieldNumber, long[] values) {
        return writeFixedLongArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeFixedIntArray(int fieldNumber, int[] values, int offset, int length) {
        final ByteBuffer buf = reserveFixedPacked(fieldNumber, 4, offset, length, values.length);
        while (length-- > 0) {
            buf.putInt(values[offset++]);
        }
        return this;
    }

    public ProtobufWriter writeFixedIntArray(int fieldNumber, int[] values) {
        return writeFixedIntArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeFixedDoubleArray(int fieldNumber, double[] values, int offset, int length) {
        final ByteBuffer buf = reserveFixedPacked(fieldNumber, 8, offset, length, values.length);
        while (length-- > 0) {
            buf.putDouble(values[offset++]);
        }
        return this;
    }

    public ProtobufWriter writeFixedDoubleArray(int fieldNumber, double[] values) {
        return writeFixedDoubleArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeFixedFloatArray(int fieldNumber, float[] values, int offset, int length) {
        final ByteBuffer buf = reserveFixedPacked(fieldNumber, 4, offset, length, values.length);
        while (length-- > 0) {
            buf.putFloat(values[offset++]);
        }
        return this;
    }

    public ProtobufWriter writeFixedFloatArray(int fieldNumber, float[] values) {
        return writeFixedFloatArray(fieldNumber, values, 0, values.length);
    }

    public ProtobufWriter writeUtf8(int fieldNumber, String string) {
        // An empty string writes no field, because writeByteBuffer skips empty input.
        return writeByteArray(fieldNumber, string.getBytes(StandardCharsets.UTF_8));
    }

    public ProtobufWriter writeUtf8Pair(int fieldNumber, Pair<String, String> pair) {
        // The arguments 0, 1, 1 pass the range check trivially, so only header space is reserved.
        // The pair is written as a nested entry with first as field 1 and second as field 2; if
        // both strings are empty, no entry is written.
        final int length_pos = reserveLength(0, 1, 1);
        writeUtf8(1, pair.first)
                .writeUtf8(2, pair.second)
                .patchLength(fieldNumber, length_pos);
        return this;
    }

    public ProtobufWriter writeMessage(int fieldNumber, ProtobufMessage message) {
        // The message writes its fields into this same writer between the reserve and the patch.
        // Nested writeMessage calls work because each keeps its own length_pos, and those
        // positions survive buffer growth. A message that writes nothing produces no field.
        final int length_pos = reserveLength(0, 1, 1);
        message.writeTo(this);
        patchLength(fieldNumber, length_pos);
        return this;
    }

    public ProtobufWriter writeMessage(int fieldNumber, Consumer<ProtobufWriter> message) {
        final int length_pos = reserveLength(0, 1, 1);
        message.accept(this);
        patchLength(fieldNumber, length_pos);
        return this;
    }

    public ProtobufWriter writeRepeatedMessage(int fieldNumber, Iterable<? extends ProtobufMessage> iterable) {
        // Each element becomes a separate length-delimited entry under the same field number, in
        // iteration order.
        for (final var message : iterable) {
            writeMessage(fieldNumber, message);
        }
        return this;
    }

    public ByteBuffer finish() {
        // The result spans from 0 to the written length and shares storage with the writer. After
        // clear, the writer is empty at its current capacity, and later writes overwrite the bytes
        // the result views.
        final ByteBuffer result = buffer.duplicate();
        result.flip();
        buffer.clear();
        return result;
    }
}
