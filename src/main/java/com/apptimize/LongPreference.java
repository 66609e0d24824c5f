/*
 * Preference adapter that reads and writes the single Long held in the owning LongSettingStore's
 * value field, under a fixed key from the string table.
 */
package com.apptimize;

class LongPreference extends Preference<Long> {
    final LongSettingStore owner;
    private static final String[] strings;

    static {
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Same position-keyed XOR scheme as the other string tables, with its own five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    LongPreference(LongSettingStore owner) {
        this.owner = owner;
    }

    @Override
    public String getKey() {
        return strings[0];
    }

    @Override
    public Long getValue() {
        // Returns the field directly with no copy or conversion; Long is immutable, so callers
        // cannot change the stored value through it.
        return this.owner.value;
    }

    @Override
    public void setValue(Long value) {
        // Null is logged and, while Guard.state is zero, ignored, leaving the previous value in
        // place.
        if (value == null) {
            ApptimizeLog.info(LongSettingStore.logTag, strings[1]);
            if (Guard.state == 0) {
                return;
            }
        }

        this.owner.value = value;
    }
}
