/*
 * Hands out shared Item instances keyed by class, name and index, and copies a string entry of a
 * selector map into its encoded form. getCached builds an Item around a ClassSelector only on a
 * cache miss and stores it before returning it, so later calls with an equal key can get the same
 * object back while the cache still holds it.
 */
package com.apptimize;

import java.util.Map;

public class SelectorFactory {

    // map keys and error messages, stored encoded
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static final BoundedCache<ClassNameKey, Item> cache = new BoundedCache<>(10000);

    /**
     * Returns a cached item for the given class, name and index, creating it on first use.
     */
    public static Item getCached(final Class type, final String name, final Integer index) {
        // Type and name are checked up front, but index may be null and is passed into both the
        // key and the selector as it is.
        if (type == null)
            throw new IllegalArgumentException(strings[2]);
        if (name == null)
            throw new IllegalArgumentException(strings[3]);

        final ClassNameKey key = new ClassNameKey(type, name, index);
        Item match = cache.get(key);
        if (match == null) {
            // The selector gets its arguments in the order type, index, name, which differs from
            // the order this method takes them.
            match = new Item(new ClassSelector(type, index, name));
            cache.put(key, match);
        }
        return match;
    }

    static void encodeStringEntry(Map<String, Object> selectorMap) {
        Object value = selectorMap.get(strings[1]);
        // Only String values are encoded and written under the key in the first table slot; a
        // missing entry or any other value type leaves the map unchanged.
        if (value instanceof String) {
            selectorMap.put(strings[0], StringCodec.encode((String) value));
        }
    }

    // strings are XOR-encoded with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
