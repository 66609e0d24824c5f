/*
 * Request that fetches a URL with a last-modified header and returns the whole response body as a
 * string. The body is decoded with the charset named by the first string-table entry. parse reads
 * the stream fully before decoding, and it rethrows any failure unchecked because its signature
 * declares no exceptions.
 */
package com.apptimize;

import java.io.InputStream;

class ConnectionRequest extends Request<String>
{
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
                        key = 17;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 75;
                        break;
                    case 3:
                        key = 88;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[position] ^= key;
                ++position;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ConnectionRequest(final ApiClient apiClient, final String url, final String lastModified) {
        this.apiClient = apiClient;
        this.url = url;
        // The last-modified value goes into the inherited header field rather than into the URL.
        this.header = lastModified;
        this.name = ConnectionRequest.strings[1];
    }

    @Override
    public String parse(final InputStream inputStream) {
        try {
            // Reads the stream to its end into bytes, then decodes them with the charset named by
            // entry 0; an unknown charset name raises UnsupportedEncodingException, which is
            // rethrown unchecked.
            return new String(DataUtils.readAll(inputStream), ConnectionRequest.strings[0]);
        } catch (Throwable throwable) {
            // sneakyThrow always throws, so this throw never runs; it only gives the catch branch
            // a statement that ends it.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not, leaves
        // this method unchanged and undeclared.
        throw (T) throwable;
    }

}
