package com.apptimize;

import java.nio.charset.Charset;

/**
 * Helpers for the bodies the {@link ApiClient} sends.
 */
public final class StreamUtils {
    /**
     * Fixed UTF-8, so the body bytes never depend on the platform's default charset.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private StreamUtils() {
    }

    /**
     * The bytes of a request body as sent on the wire.
     */
    public static byte[] encodeBody(String body) {
        return body.getBytes(CHARSET);
    }
}
