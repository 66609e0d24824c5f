/*
 * Looks up a URL value selected by a reference key. getValue reads the key's entry from the
 * context's config values, builds a URL from it with the context's attributes and app key, and
 * returns the context's URL value stored under that URL. An absent or empty URL-value collection
 * returns null without building a URL. URL-building failures are logged and also return null.
 * writeJson records the key only when it is non-empty.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/** Used to filter by a value within the context. */
class ContextValueFilter extends BaseFilter2 {
    /**
     * The key into the config values; it may be null, which writeJson skips.
     */
    private String key;
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    public ContextValueFilter(String referenceKey) {
        super(null);
        key = referenceKey;
    }

    /** Reverses the XOR encoding applied to the embedded strings. */
    private static String decode(String s) {
        // Each character is XORed with a mask chosen by its index modulo 5, so the masks repeat
        // every five characters; for example, index 7 gives 7 % 5 = 2 and mask 6.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Object getValue(EvalContext context) {
        try {
            if (context.getUrlValues() == null || context.getUrlValues().isEmpty()) {
                return null;
            }
            return context.getUrlValues().get(Condition.buildUrl((String) context.getConfig().getValues().get(key), context.getAttributes(), context.getAppKey()));
        } catch (MalformedURLException e) {
            ApptimizeLog.warningThrowable(Condition.logTag, STRINGS[0], e);
            return null;
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.warningThrowable(Condition.logTag, STRINGS[1], e);
            return null;
        }
    }

    @Override
    public void onValueMissing() {
    }

    @Override
    public void writeJson(JSONObject object) throws JSONException {
        if (key != null && !"".equals(key)) {
            object.put(STRINGS[2], key);
        }
    }

    String getReferenceKey() {
        return key;
    }

}
