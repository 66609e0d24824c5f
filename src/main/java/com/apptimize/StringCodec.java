package com.apptimize;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Encodes strings for selector maps: Base64 of the UTF-8 bytes.
 */
public final class StringCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private StringCodec() {
    }

    public static Object encode(String value) {
        // NO_WRAP keeps the result on one line; without it Base64 inserts a line break every 76
        // characters.
        return Base64.encodeToString(value.getBytes(UTF8), Base64.NO_WRAP);
    }
}
