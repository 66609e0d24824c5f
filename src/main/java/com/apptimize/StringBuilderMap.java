/*
 * A HashMap built with two entries whose keys come from a decoded string table: one constant value
 * and a text snapshot of the given StringBuilder.
 */
package com.apptimize;

import java.util.HashMap;

final class StringBuilderMap extends HashMap<String,Object>
{
    final StringBuilder sb;
    private static final String[] strings;

    // Strings are stored XOR-masked and unmasked when the class loads
    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode("")
        };
    }

    StringBuilderMap(final StringBuilder sb)
    {
        this.sb = sb;

        this.put(strings[2], strings[0]);
        // toString copies the builder's current text, so appends made after construction do not
        // change this entry, even though sb itself is kept in the field.
        this.put(strings[1], this.sb.toString());
    }

    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int mask;
            // Each character is XORed with one of five masks chosen by index % 5, and XORing twice
            // with the same mask restores the original.
            switch (index % 5) {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 110;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}
