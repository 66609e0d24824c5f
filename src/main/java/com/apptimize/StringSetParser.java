/*
 * Request that fetches a JSON array of strings and returns it as a set. parse reads the whole
 * response, decodes it with the charset named in strings[2], and collects each element, so
 * duplicates collapse into one entry. Malformed JSON is logged and yields null, while other
 * failures propagate unchecked.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetParser extends Request<Set<String>>
{
  final ApiClient apiClient;

  public StringSetParser(ApiClient client, String url)
  {
    apiClient = client;
    this.url = url;
    name = strings[0];
  }

  @Override
  public Set<String> parse(InputStream stream)
  {
    try
    {
      try
      {
        JSONArray jsonarray = new JSONArray(new String(DataUtils.readAll(stream), strings[2]));
        Set<String> hashset = new HashSet<>();
        if (jsonarray != null)
        {
          int i = 0;
          do
          {
            // The loop returns once i reaches the array length, so an empty array gives an empty
            // set.
            if (i == jsonarray.length())
              return hashset;
            hashset.add(jsonarray.getString(i));
            i++;
          } while (true);
        }
        return hashset;
      }
      catch (JSONException e)
      {
        // Only JSONException is handled here, and the null return separates an invalid body from
        // an empty array.
        ApptimizeLog.warning(ApiClient.TAG, strings[1]);
        return null;
      }
    }
    catch (Throwable thrown)
    {
      // Read errors and an unknown charset name reach this catch and are rethrown unchanged
      // without being declared.
      throw sneakyThrow(thrown);
    }
  }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased at runtime, so the original throwable propagates as is, and the
        // return type only lets the caller write throw.
        throw (T) thrown;
    }

    private static final String strings[];

    /**
     * Each outer pass rewrites one literal in place and interns it into result[slot], filling
     * three slots in turn.
     */
    static
    {
        String[] result = new String[3];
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
                                key = 85;
                                break;
                            case 1:
                                key = 121;
                                break;
                            case 2:
                                key = 41;
                                break;
                            case 3:
                                key = 115;
                                break;
                            default:
                                key = 54;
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
                    // Passes run with current at -1, 0 and 1, filling slots 0, 1 and 2, and the
                    // pass with current 1 ends decoding.
                    switch (current)
                    {
                        case 0:
                            target[slot] = value;
                            target = result;
                            slot = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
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
