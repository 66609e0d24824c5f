package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Static data helpers: reading streams, masking diagnostic text, checking values sent across processes,
 * and checksums of attribute maps.
 */
public final class DataUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    // Repeating mask of encrypt(), in the style of the library's string tables.
    private static final byte[] MASK = { 0x5a, 0x13, 0x6c, 0x27, 0x41 };

    private DataUtils() {
    }

    /** Reads the stream to its end (the caller closes it). */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read in 8 KB chunks until it ends; it is not closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Masks a text (a message and stack of a diagnostic event) before it is recorded: its UTF-8 bytes are
     * XORed with a repeating mask and Base64-encoded.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP keeps the output on one line. The bytes are masked in place, which only touches
        // the fresh array that getBytes returned.
        return Base64.encodeToString(mask(text.getBytes(UTF8)), Base64.NO_WRAP);
    }

    private static byte[] mask(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            // The mask position follows the byte position, so the same text always masks the same
            // way, and masking twice restores the original bytes.
            bytes[i] = (byte) (bytes[i] ^ MASK[i % MASK.length]);
        }
        return bytes;
    }

    /**
     * Checks that every value can be put into a Bundle as a serializable array (null or Serializable).
     *
     * @throws IllegalArgumentException naming the first value that cannot
     */
    public static void checkSerializable(Object[] values) {
        // A null array checks nothing.
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // Null entries pass, and only the first bad index is reported.
            if (value != null && !(value instanceof Serializable)) {
                throw new IllegalArgumentException("Value " + i + " is not serializable: " + value.getClass().getName());
            }
        }
    }

    /**
     * A checksum of the map's content that does not depend on the order of its entries (nested maps and
     * lists included): equal content gives an equal checksum in every process.
     */
    public static long mapChecksum(Map<String, ?> map) {
        CRC32 crc = new CRC32();
        StringBuilder text = new StringBuilder();
        appendCanonical(text, map);
        crc.update(text.toString().getBytes(UTF8));
        // CRC32 yields a value from 0 to 2^32-1, so the result is never negative.
        return crc.getValue();
    }

    private static void appendCanonical(StringBuilder out, Object value) {
        if (value instanceof Map) {
            // Sorting by key text means entry order does not affect the checksum. Keys are turned
            // into strings, so the keys 1 and "1" land on one entry and the last one wins.
            Map<String, Object> sorted = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            out.append('{');
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                // The length prefix keeps key boundaries clear: the key "ab" is written as 2:ab=.
                out.append(entry.getKey().length()).append(':').append(entry.getKey()).append('=');
                appendCanonical(out, entry.getValue());
                out.append(';');
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            for (Object element : (Iterable<?>) value) {
                appendCanonical(out, element);
                out.append(',');
            }
            out.append(']');
        } else if (value == null) {
            out.append("null");
        } else {
            String s = String.valueOf(value);
            // The type name and length prefix tell 1 from "1": they are written as Integer1:1 and
            // String1:1.
            out.append(value.getClass().getSimpleName()).append(s.length()).append(':').append(s);
        }
    }
}
