/*
 * HashMap of error details built at construction. It keeps the error code, details text and
 * dispatcher as fields and also stores the code and details under two fixed keys, so callers can
 * read them either way or pass the map as a whole.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetailsMap extends HashMap<String, Object>
{
    final String errorCode;
    final String details;
    final EventDispatcher dispatcher;

    ErrorDetailsMap(EventDispatcher eventDispatcher, String errorCode, String details)
    {
        super();
        boolean flag = ApptimizeLog.guardFlag;
        dispatcher = eventDispatcher;
        this.errorCode = errorCode;
        this.details = details;
        // Both values go in even when null, since HashMap accepts null values. The keys come from
        // strings, which the static initializer fills before any constructor runs.
        put(strings[0], this.errorCode);
        put(strings[1], this.details);
        if (GuardCounter.count != 0)
        {
            ApptimizeLog.guardFlag = !flag;
        }
    }

    private static final String strings[];

    /**
     * Each outer pass turns one literal into a char array, rewrites it in place and interns the
     * result into result[slot]. The first pass, with next at -1, fills slot 0 and sets up slot 1
     * with next 0, and the pass with current 0 fills slot 1 and exits.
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
                        // The key for each char is picked by its position modulo 5, cycling
                        // through five fixed values.
                        switch (pos % 5)
                        {
                            case 0:
                                key = 61;
                                break;
                            case 1:
                                key = 13;
                                break;
                            case 2:
                                key = 125;
                                break;
                            case 3:
                                key = 60;
                                break;
                            default:
                                key = 14;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // Only one char is rewritten per visit, since limit is nonzero whenever
                        // this phase is reached.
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
                    // Interning makes equal decoded keys share one String instance.
                    String value = new String(buffer).intern();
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
