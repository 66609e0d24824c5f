package com.apptimize;

import android.util.Base64;

/**
 * Base64 for the images sent as data URIs.
 */
public class ByteEncoder {
    /** @throws IllegalArgumentException if the text is not valid base64 */
    public static byte[] decode(String base64) {
        // DEFAULT means the standard alphabet, not the URL-safe one.
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
