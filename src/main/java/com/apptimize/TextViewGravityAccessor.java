/*
 * Exposes the vertical part of a TextView's gravity as an integer property. Reads keep only the
 * bits under VERTICAL_GRAVITY_MASK, and writes go through PropertyAccessor.applyGravity with the
 * same mask. The setter is a public method of TextView that takes an int, found by a name decoded
 * at class load.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextViewGravityAccessor extends PropertyAccessor<TextView, Integer> {
    TextViewGravityAccessor() {
    }

    @Override
    public Class<TextView> targetClass() {
        return TextView.class;
    }

    private static final String methodName;

    static {
        // The method name is built by XORing each character with a key that cycles over five
        // values by position.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        methodName = new String(chars).intern();
    }

    @Override
    public Method setter() throws NoSuchMethodException {
        return TextView.class.getMethod(methodName, int.class);
    }

    @Override
    public void apply(TextView target, Integer value) {
        PropertyAccessor.applyGravity(target, value, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer read(TextView target) {
        // Only the vertical bits survive: Gravity.CENTER (0x11) masked with 0x70 gives 0x10, which
        // is CENTER_VERTICAL.
        return target.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }
}
