/*
 * Base type for records stored as JSON. parse reads an integer type field and builds the matching
 * subclass, and subclasses supply their own JSON form, type code, keys and experiment items.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public abstract class JsonRecord {
    /**
     * Index 0 is the JSON key holding the type code; index 1 is the message for unknown types.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked string constants
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 109;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 109;
                        break;
                    default:
                        key = 32;
                        break;
                }
                // Each character is XORed with the key chosen by its position modulo five.
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public static JsonRecord parse(JSONObject json, SdkContext sdkContext) {
        try {
            // getInt throws when the key is missing or not an integer; the catch below rethrows
            // that exception unchanged.
            int type = json.getInt(STRINGS[0]);

            // Only type 4 is handled, through ActionEvent.fromJson; any other code raises
            // ConfigException2.
            switch(type) {
                case 4:
                    return ActionEvent.fromJson(json, sdkContext);

                default:
                    throw new ConfigException2(STRINGS[1]);
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked ones included, without wrapping, even
            // though parse declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    protected abstract JSONObject toJson();

    public abstract int getType();
    public abstract List<String> getKeys();
    public abstract List<ExperimentItem> getRecords();

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable passes through; the method always
        // throws and never returns.
        throw (T) thrown;
    }
}
