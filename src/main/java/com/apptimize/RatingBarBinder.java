/*
 * Registers four RatingBar property bindings with a PropertyRegistry, using names taken from the
 * lookup table. The first and fourth bindings are registered through registerAndHook. The two
 * float bindings use register and then also bind a method by name that takes an int.
 * registerBindings must run before the registry can resolve these properties.
 */
package com.apptimize;

import android.widget.RatingBar;

public class RatingBarBinder {
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[12];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        lookupStrings = strings;
    }

    // Reverses the XOR mask applied to the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // Index mod 5 picks one of five keys in turn, and intern makes equal decoded strings
            // share one instance.
            switch (index % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public static void registerBindings(PropertyRegistry propertyRegistry) {
        // Integer-valued numeric binding converted by Converter2.
        propertyRegistry.registerAndHook(ViewPropertyBinding.create(lookupStrings[3], GlobalState.NUMERIC, new Converter2(), Properties2.of(RatingBar.class, Integer.TYPE, lookupStrings[2])));
        // Float-valued numeric binding whose registration result additionally binds a named method
        // taking an int parameter.
        propertyRegistry.register(ViewPropertyBinding.create(lookupStrings[4], GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(RatingBar.class, Float.TYPE, lookupStrings[6]))).bindMethodByName(propertyRegistry, lookupStrings[5], Integer.TYPE);
        // Second float binding, set up in the same way with different lookup names.
        propertyRegistry.register(ViewPropertyBinding.create(lookupStrings[7], GlobalState.NUMERIC, new FloatTypeAdapter(), Properties2.of(RatingBar.class, Float.TYPE, lookupStrings[1]))).bindMethodByName(propertyRegistry, lookupStrings[11], Integer.TYPE);
        // Boolean binding that passes three names to Properties2.of, converted by a TypeConverter
        // for Boolean.
        propertyRegistry.registerAndHook(ViewPropertyBinding.create(lookupStrings[10], GlobalState.BOOLEAN, TypeConverter.forClass(Boolean.class), Properties2.of(RatingBar.class, Boolean.TYPE, lookupStrings[0], lookupStrings[9], lookupStrings[8])));
    }
}
