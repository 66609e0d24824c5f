/*
 * Parses a status line into an immutable code-and-reason pair, and formats the pair back into
 * text. parse accepts two prefix forms, and each form fixes where the three-digit code starts. It
 * reads the code and then an optional reason after a single space. ProtocolException is raised for
 * any malformed part, and rethrow passes it on unchecked.
 */
package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a three-digit status code and an optional reason.
 */
public final class HttpStatusLine {

    public final int statusCode;
    public final String reason;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public HttpStatusLine(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    /**
     * Parses a status line into its status code and reason.
     */
    public static HttpStatusLine parse(String statusLine)
    {
        // Null input returns null instead of throwing.
        if (statusLine == null) {
            return null;
        }

        try {
            int statusIdx;
            if (statusLine.startsWith(strings[0])) {
                // Under the first prefix, index 8 must hold a space, so the code is read from
                // index 9.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(strings[6] + statusLine);
                }
                statusIdx = 9;
            } else if (statusLine.startsWith(strings[5])) {
                statusIdx = 4;
            } else {
                throw new ProtocolException(strings[2] + statusLine);
            }

            // space is the index just past the three code digits: statusIdx 9 gives 12, so the
            // code is substring(9, 12).
            int space = statusIdx + 3;
            // A line that ends right after the code passes this check and gets an empty reason.
            if (statusLine.length() < space) {
                throw new ProtocolException(strings[1] + statusLine);
            }

            String messageString = "";
            int statusCode;
            try
            {
                statusCode = Integer.parseInt(statusLine.substring(statusIdx, space));
            }
            catch (NumberFormatException e)
            {
                // Non-numeric code text is reported as a protocol error, not as a
                // NumberFormatException.
                throw new ProtocolException(strings[4] + statusLine);
            }

            // Text after the code must begin with a space, and everything after that space becomes
            // the reason, for example "Not Found".
            if (statusLine.length() > space) {
                if (statusLine.charAt(space) != ' ') {
                    throw new ProtocolException(strings[3] + statusLine);
                }
                messageString = statusLine.substring(space + 1);
            }

            // When no reason is present it is "", not null.
            return new HttpStatusLine(statusCode, messageString);
        } catch (ProtocolException e) {
            // Passed on unchecked, as this method declares no exceptions
            throw HttpStatusLine.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // Only a null reason is left out, so a parsed line with an empty reason prints with a
        // trailing space, for example "404 ".
        if (reason != null)
        {
            result.append(' ').append(reason);
        }
        return result.toString();
    }

    /**
     * XORs each character with a key that cycles through five values by position, then interns the
     * result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The unchecked cast to the inferred type T lets a checked exception be thrown without being
     * declared. The RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
