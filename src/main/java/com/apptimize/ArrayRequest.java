/*
 * Builds a request whose URL is formatted from a path template, a body string, a random
 * non-negative number and a last-modified value. The response stream is parsed into a JSONArray
 * through the owning ApiClient. The constructor fills the url and name fields inherited from
 * Request, logs the URL and keeps the client so parse can hand reading over to it later.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONArray;

class ArrayRequest extends Request<JSONArray>
{
    /**
     * Client whose random generator helps build the URL and whose parseJson turns the response
     * into an array; parse relies on it.
     */
    final ApiClient apiClient;
    private static final String[] strings;

    // Decodes the string table: each character is XORed with a key that repeats every five characters
    static {
        final String[] decoded = new String[2];
        final String[] encoded = { "", "" };
        for (int index = 0; index < encoded.length; ++index) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                final int key;
                switch (position % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 39;
                        break;
                    case 2:
                        key = 102;
                        break;
                    case 3:
                        key = 91;
                        break;
                    default:
                        key = 45;
                        break;
                }
                chars[position] ^= key;
                ++position;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
    
    public ArrayRequest(final ApiClient apiClient, final String path, final String body, final String lastModified) {
        final boolean debugMode = ApiClient.debugMode;
        this.apiClient = apiClient;
        // The path is a format template taking three arguments in order: body, a random number,
        // then lastModified. Widening nextInt to long before Math.abs keeps the number
        // non-negative even for Integer.MIN_VALUE, e.g. -2147483648 becomes 2147483648 instead of
        // staying negative.
        this.url = String.format(path, body, Math.abs((long) apiClient.random.nextInt()), lastModified);
        // Entry 1 of the decoded table names the request, while entry 0 prefixes the logged URL.
        this.name = ArrayRequest.strings[1];
        ApptimizeLog.debug(ApiClient.TAG, ArrayRequest.strings[0] + this.url);
        if (debugMode) {
            ++CallCounter.count;
        }
    }
    
    @Override
    public JSONArray parse(final InputStream inputStream) throws java.io.IOException {
        // Delegates parsing to the client; an IOException raised while reading propagates to the
        // caller as declared.
        return this.apiClient.parseJson(inputStream);
    }

}
