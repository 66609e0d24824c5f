package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a key and value combination.
 */
public class KeyValueSetting extends ActionDescriptor
{
    private final String key;
    private final String value;
    private static final String[] stringTable;

    // Strings are stored XOR-masked and unmasked when the class loads
    static {
        stringTable = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    /**
     * Create a new KeyValueSetting object with the provided key and value.
     *
     * @param key the key to associate with the specified value
     * @param value the value to associate with the specified key
     */
    public KeyValueSetting(final String key, final String value)
    {
        super(null);
        this.key = key;
        this.value = value;
    }

    public KeyValueSetting(final JSONObject jsonObject) throws JSONException
    {
        super(jsonObject);
        this.key = jsonObject != null ? jsonObject.getString(stringTable[4]) : null;
        this.value = jsonObject != null ? jsonObject.getString(stringTable[5]) : null;

    }

    @Override
    public void writeToJson(final JSONObject jsonObject) throws JSONException
    {
        super.writeToJson(jsonObject);
        jsonObject.put(stringTable[6], key);
        jsonObject.put(stringTable[7], value);
    }

    @Override
    public void toJson(final JSONObject jsonObject) throws JSONException
    {
        writeToJson(jsonObject);
    }

    /**
     * The current key defined for the object.
     *
     * @return the current key
     */
    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * The current value defined for the object.
     *
     * @return the current value
     */
    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        prepare();
        return super.toString() + stringTable[3] +
                (value == null ? stringTable[0] : value) +
                stringTable[2] + (key == null ? stringTable[1] : key);
    }

    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 57;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 25;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}
