/*
 * Request that fetches a JSON object. The constructor builds the URL from a prefix, the client's
 * app key, a fixed segment and a random number, and sets the payload as header and a fixed name.
 * parse hands the response stream to the client's config parser. Parse failures reach the caller
 * as an IOException even though parse declares no checked exceptions.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonObjectParser2 extends Request<JSONObject>
{
    final ApiClient apiClient;

    public JsonObjectParser2(ApiClient client, String prefix, String payload)
    {
        boolean flag = ApiClient.debugMode;
        apiClient = client;
        // The random int is widened to long before Math.abs, so Integer.MIN_VALUE gives 2147483648
        // instead of staying negative.
        url = (new StringBuilder()).append(prefix).append(client.appKey).append(strings[0]).append(Math.abs((long) client.random.nextInt())).toString();
        this.header = payload;
        name = strings[1];
        if (GuardCounter.count != 0)
        {
            ApiClient.debugMode = !flag;
        }
    }

    @Override
    public JSONObject parse(InputStream stream)
    {
        try
        {
            try
            {
                // A ParseFailure is wrapped in IOException, which the outer catch then rethrows
                // unchecked, along with any other Throwable.
                return apiClient.config.parseJson(stream);
            }
            catch (ParseFailure parsefailure)
            {
                throw new IOException(parsefailure);
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw for flow analysis.
        throw (T) thrown;
    }

    private static final String strings[];

    /**
     * Each outer pass rewrites one literal in place and interns it into result[slot]. The first
     * pass fills slot 0 and sets up slot 1 with next 0, and the pass with current 0 fills slot 1
     * and exits.
     */
    static
    {
        String[] result = new String[2];
        String[] target = result;
        int slot = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true)
        {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1)
            {
                phase = 0;
            }
            else
            {
                phase = 1;
            }
            while (true)
            {
                if (phase == 0)
                {
                    char[] work = buffer;
                    int at = pos;
                    while (true)
                    {
                        char ch = work[at];
                        int key;
                        // Keys cycle through five fixed values by char position modulo 5.
                        switch (pos % 5)
                        {
                            case 0:
                                key = 89;
                                break;
                            case 1:
                                key = 54;
                                break;
                            case 2:
                                key = 126;
                                break;
                            case 3:
                                key = 110;
                                break;
                            default:
                                key = 15;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0)
                        {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= pos)
                {
                    String value = new String(buffer).intern();
                    // Slot 0 becomes the URL segment after the app key, and slot 1 becomes the
                    // request name.
                    switch (current)
                    {
                        case 0:
                            target[slot] = value;
                            break decode;
                        default:
                            target[slot] = value;
                            target = result;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
        strings = result;
    }
}
