/*
 * Checks ProtobufWriter and ProtobufReader on every field kind, on empty values and on malformed
 * bytes, and checks NetworkDescriptor's writeTo and mergeFrom. A reader is used in pairs of calls:
 * readTag returns the next field number, then a read method matching the field's wire kind
 * consumes that field's value. Reads must follow the writes in order, and a read of the wrong
 * kind, or past the data's end, throws. mergeFrom returns a new descriptor and leaves the one it
 * was called on unchanged, and it skips fields it does not know.
 */
package com.belvelix.ogm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.belvelix.ogm.net.NetworkDescriptor;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtobufTest {

    /**
     * Sets every kind of descriptor field, so round trips cover each of them; upstream is a
     * quarter of downstream, so 8000 gives 2000. The links are IP literals, so InetAddress parses
     * them with no lookup.
     */
    private static NetworkDescriptor network(int kbps, String... links) throws Exception {
        NetworkDescriptor.Builder builder = NetworkDescriptor.ofBuilder()
                .connectionType(1, true).connectionType(4, true)
                .capability(NetworkDescriptor.CAPABILITY_INTERNET, true)
                .capability(NetworkDescriptor.CAPABILITY_UNMETERED, true)
                .downstreamKbps(kbps).upstreamKbps(kbps / 4)
                .httpProxyHost("proxy.test:3128").bssid("02:00:00:00:00:01");
        InetAddress[] addresses = new InetAddress[links.length];
        for (int i = 0; i < links.length; i++)
            addresses[i] = InetAddress.getByName(links[i]);
        return builder.linkNames(Arrays.asList(addresses)).build();
    }

    /**
     * finish ends writing, and its buffer feeds a fresh reader positioned at the first tag.
     */
    private static ProtobufReader read(ProtobufWriter writer) {
        return new ProtobufReader(writer.finish());
    }

    @Test
    public void networkDescriptorRoundTrips() throws Exception {
        NetworkDescriptor sent = network(8000, "192.0.2.7", "2001:db8::7");
        ProtobufWriter writer = new ProtobufWriter();
        sent.writeTo(writer);

        NetworkDescriptor received = NetworkDescriptor.ofBuilder().build().mergeFrom(read(writer));
        assertEquals(sent, received);
        // Connection types and capabilities survive the round trip as flags, while MMS, never set,
        // still reads as false.
        assertTrue(received.hasConnectionType(4));
        assertTrue(received.hasCapability(NetworkDescriptor.CAPABILITY_UNMETERED));
        assertFalse(received.hasCapability(NetworkDescriptor.CAPABILITY_MMS));
    }

    @Test
    public void everyFieldKindRoundTrips() throws Exception {
        NetworkDescriptor first = network(1000, "192.0.2.1");
        NetworkDescriptor second = network(2000);
        // Fields 1 to 27 are written in numeric order with edge values, such as -1 written
        // unsigned, Integer.MIN_VALUE, a fixed long with every byte distinct, non-ASCII UTF-8
        // text, and empty values in fields 24 to 27.
        ProtobufReader r = read(new ProtobufWriter()
                .writeLong(1, -3L).writeUnsignedLong(2, -1L).writeInt(3, Integer.MIN_VALUE).writeUnsignedInt(4, -1)
                .writeFixedLong(5, 0x0102030405060708L).writeFixedInt(6, -7)
                .writeFixedDouble(7, 2.5).writeFixedFloat(8, -0.5f).writeBoolean(9, true)
                .writeByteArray(10, new byte[] {1, 2, 3}).writeUtf8(11, "h\u00e9llo \u2713")
                .writeUtf8Pair(12, Pair.create("key", "value"))
                .writeLongArray(13, new long[] {-1L, 0L, Long.MAX_VALUE}).writeUnsignedLongArray(14, new long[] {-1L, 5L})
                .writeIntArray(15, new int[] {-1, Integer.MIN_VALUE}).writeUnsignedIntArray(16, new int[] {-1, 300})
                .writeBooleanArray(17, new boolean[] {true, false, true})
                .writeFixedLongArray(18, new long[] {Long.MIN_VALUE, 9L}).writeFixedIntArray(19, new int[] {-2, 3})
                .writeFixedDoubleArray(20, new double[] {-1.25}).writeFixedFloatArray(21, new float[] {0.75f, 8f})
                .writeMessage(22, first).writeRepeatedMessage(23, Arrays.asList(first, second))
                .writeUtf8(24, "").writeLongArray(25, new long[0]).writeUtf8Pair(26, Pair.create("", ""))
                .writeRepeatedMessage(27, Collections.emptyList()));

        assertEquals(1, r.readTag());
        assertEquals(-3L, r.readLong());
        assertEquals(2, r.readTag());
        assertEquals(-1L, r.readUnsignedLong());
        assertEquals(3, r.readTag());
        assertEquals(Integer.MIN_VALUE, r.readInt());
        assertEquals(4, r.readTag());
        assertEquals(-1, r.readUnsignedInt());
        assertEquals(5, r.readTag());
        assertEquals(0x0102030405060708L, r.readFixedLong());
        assertEquals(6, r.readTag());
        assertEquals(-7, r.readFixedInt());
        assertEquals(7, r.readTag());
        assertEquals(2.5, r.readFixedDouble(), 0);
        assertEquals(8, r.readTag());
        assertEquals(-0.5f, r.readFixedFloat(), 0);
        assertEquals(9, r.readTag());
        assertTrue(r.readBoolean());
        assertEquals(10, r.readTag());
        assertArrayEquals(new byte[] {1, 2, 3}, r.readByteArray());
        assertEquals(11, r.readTag());
        assertEquals("h\u00e9llo \u2713", r.readUtf8());
        assertEquals(12, r.readTag());
        assertEquals(Pair.create("key", "value"), r.readUtf8Pair());
        assertEquals(13, r.readTag());
        assertArrayEquals(new long[] {-1L, 0L, Long.MAX_VALUE}, r.readLongArray());
        assertEquals(14, r.readTag());
        assertArrayEquals(new long[] {-1L, 5L}, r.readUnsignedLongArray());
        assertEquals(15, r.readTag());
        assertArrayEquals(new int[] {-1, Integer.MIN_VALUE}, r.readIntArray());
        assertEquals(16, r.readTag());
        assertArrayEquals(new int[] {-1, 300}, r.readUnsignedIntArray());
        assertEquals(17, r.readTag());
        assertArrayEquals(new boolean[] {true, false, true}, r.readBooleanArray());
        assertEquals(18, r.readTag());
        assertArrayEquals(new long[] {Long.MIN_VALUE, 9L}, r.readFixedLongArray());
        assertEquals(19, r.readTag());
        assertArrayEquals(new int[] {-2, 3}, r.readFixedIntArray());
        assertEquals(20, r.readTag());
        assertArrayEquals(new double[] {-1.25}, r.readFixedDoubleArray(), 0);
        assertEquals(21, r.readTag());
        assertArrayEquals(new float[] {0.75f, 8f}, r.readFixedFloatArray(), 0);
        assertEquals(22, r.readTag());
        assertEquals(first, r.readMessage(NetworkDescriptor.ofBuilder().build()));
        List<NetworkDescriptor> none = Collections.emptyList();
        List<NetworkDescriptor> repeated = none;
        // Field 23 was written as one tagged entry per element, so its tag is read twice, and the
        // list returned so far is passed back in each time.
        for (int i = 0; i < 2; i++) {
            assertEquals(23, r.readTag());
            repeated = r.readRepeatedMessage(repeated, none, NetworkDescriptor.ofBuilder().build());
        }
        assertEquals(Arrays.asList(first, second), repeated);
        // No bytes remain even though fields 24 to 27 were written, so an empty string, array,
        // pair or repeated list is written as nothing.
        assertFalse(r.hasRemaining());
    }

    /**
     * Each int is cut to its low 8 bits, so 0xFF becomes the byte -1.
     */
    private static ProtobufReader bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return new ProtobufReader(ByteBuffer.wrap(data));
    }

    @Test
    public void malformedInputIsRefused() {
        // Eleven varint bytes are more than the ten a 64-bit varint can take.
        assertThrows(IllegalStateException.class,
                () -> bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x01).readTag());
        // In a ten-byte varint only the lowest bit of the last byte fits in 64 bits, so 0x02
        // overflows.
        assertThrows(IllegalStateException.class,
                () -> bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x02).readTag());
        // Tag 0x00 names field number 0, which the reader refuses.
        assertThrows(IllegalStateException.class, () -> bytes(0x00).readTag());
        // 0x0F names field 1 with wire type 7, which is not a valid protobuf wire type.
        assertThrows(IllegalStateException.class, () -> bytes(0x0F).readTag());

        // 0x0A is field 1, length-delimited, and claims 5 bytes while only 2 follow.
        ProtobufReader pastTheEnd = bytes(0x0A, 0x05, 0x01, 0x02);
        pastTheEnd.readTag();
        assertThrows(RuntimeException.class, pastTheEnd::readByteArray);

        // A length of 3 bytes cannot hold whole 4-byte fixed ints.
        ProtobufReader misaligned = bytes(0x0A, 0x03, 0x01, 0x02, 0x03);
        misaligned.readTag();
        assertThrows(IllegalStateException.class, misaligned::readFixedIntArray);

        // 0x08 marks field 1 as a varint, so reading it as a fixed long is a wire-type mismatch.
        ProtobufReader wrongType = bytes(0x08, 0x01);
        wrongType.readTag();
        assertThrows(IllegalStateException.class, wrongType::readFixedLong);
    }

    @Test
    public void mergeSkipsUnknownFieldsAndReplacesTypesAndAddresses() throws Exception {
        NetworkDescriptor base = network(500, "192.0.2.1");
        byte[] replacement = InetAddress.getByName("198.51.100.2").getAddress();
        // Fields 99 and 98 are unknown to NetworkDescriptor and must be skipped. Field 1 carries
        // connection type 3 and field 5 an address, as the assertions below show.
        NetworkDescriptor merged = base.mergeFrom(read(new ProtobufWriter()
                .writeUnsignedInt(99, 7).writeUtf8(98, "future")
                .writeUnsignedInt(1, 3).writeByteArray(5, replacement)));

        // Field 1 replaced the two connection types rather than adding to them, leaving type 3
        // alone; field 5 likewise replaced the link list.
        assertEquals(1, merged.connectionTypes().size());
        assertTrue(merged.hasConnectionType(3));
        assertEquals(Arrays.asList(InetAddress.getByAddress(replacement)), merged.linkNames());
        assertEquals(base.bssid(), merged.bssid());
        assertEquals(500, merged.downstreamKbps());
        // The merge left base equal to a freshly built copy, so mergeFrom returned a new object.
        assertEquals(network(500, "192.0.2.1"), base);

        IllegalStateException badAddress = assertThrows(IllegalStateException.class,
                () -> base.mergeFrom(read(new ProtobufWriter().writeByteArray(5, new byte[3]))));
        assertEquals("malformed name", badAddress.getMessage());
    }
}
