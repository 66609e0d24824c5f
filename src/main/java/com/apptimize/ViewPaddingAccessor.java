/*
 * Binds a numeric value to a View's left padding, writing it through View.setPadding directly
 * instead of the parent class's reflective setter lookup. Reads still go through the inherited
 * getter lookup built from the property name.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class ViewPaddingAccessor extends Properties2<Number, View> {

    /**
     * Resolved once per instance for the four-int signature, and getMethod returns it without any
     * lookup; methodName is static, so it is already set when this instance field is initialized,
     * although it appears later.
     */
    private final Method setPaddingMethod = NameResolver.findMethod(View.class, methodName,
            Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);

    ViewPaddingAccessor(final Class bean, final Class value, final String property) {
        super(bean, value, property);
    }

    private static final String methodName = decode("");

    @Override
    public Method getMethod() {
        return setPaddingMethod;
    }

    @Override
    public void set(final View view, final Number value) {
        // The number is truncated by intValue, so 12.7 becomes 12, and the current top, right and
        // bottom padding are passed back unchanged; a null value throws a NullPointerException.
        view.setPadding(value.intValue(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());
    }

    // strings are XOR-encoded with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 108;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
