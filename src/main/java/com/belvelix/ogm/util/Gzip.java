/*
 * Turns text into gzip data in URL-safe Base64 and back, using UTF-8 both ways. compressBytesRaw
 * instead emits headerless raw deflate at the highest level, which needs a raw inflater to read.
 */
package com.belvelix.ogm.util;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Gzip {
    public static String compressString(String txt) throws java.io.IOException
    {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
        {
            try (GZIPOutputStream gos = new GZIPOutputStream(bos))
            {
                gos.write(txt.getBytes(StandardCharsets.UTF_8));
                // finish writes the gzip trailer, and the inner block closes before toByteArray
                // reads, so the encoded bytes are complete.
                gos.finish();
                gos.flush();
            }
            return BaseEncoding.base64Url().encode(bos.toByteArray());
        }
    }

    public static String decompressString(String txt) throws java.io.IOException
    {
        try (GZIPInputStream gziStream = new GZIPInputStream(
                new ByteArrayInputStream(BaseEncoding.base64Url().decode(txt))))
        {
            return new String(ByteStreams.toByteArray(gziStream), StandardCharsets.UTF_8);
        }
    }

    public static byte[] compressBytesRaw(byte[] binaryInput) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(binaryInput);
        deflater.finish();
        // Half the input size, at least 2048 bytes: 10000 input bytes give 5000, 1000 give 2048.
        ByteBuffer buf = ByteBuffer.allocate(Math.max(1<<11, binaryInput.length / 2));
        while (true) {
            int numAdded = deflater.deflate(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
            buf.position(buf.position() + numAdded);
            // little output while unfinished means the buffer is nearly full, so grow it
            if (numAdded <= (1<<1) + (1<<2) && !deflater.finished()) {
                // Copies the written bytes into a buffer 2048 bytes larger, with position after
                // them so the next deflate call appends.
                buf = ByteBuffer.allocate(buf.capacity() + (1<<11)).put((ByteBuffer) buf.flip());
            } else if (deflater.finished()) {
                buf.flip();
                deflater.end();
                // After flip, position is 0 and limit is the count written, so only compressed
                // output is returned.
                return Arrays.copyOfRange(buf.array(), buf.arrayOffset() + buf.position(), buf.arrayOffset() + buf.limit());
            }
        }
    }
}
