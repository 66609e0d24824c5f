package com.apptimize;

import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * Base of the hand-written view properties: a subclass names the view class, the setter to hook, and how
 * to write and read the value.
 */
public abstract class PropertyAccessor<V, T> implements PropertyBinding<T, V> {
    protected PropertyAccessor() {
    }

    public abstract Class<V> targetClass();

    public abstract Method setter() throws NoSuchMethodException;

    public abstract void apply(V target, T value);

    public abstract T read(V target);

    /**
     * These final bridges map PropertyBinding onto the abstract methods, which subclasses
     * implement instead.
     */
    @Override
    public final Class<V> getType() {
        return targetClass();
    }

    @Override
    public final Method getMethod() throws NoSuchMethodException {
        return setter();
    }

    @Override
    public final void set(V object, T value) {
        apply(object, value);
    }

    @Override
    public final T get(V object) {
        return read(object);
    }

    /** Sets the bits of the text view's gravity under the mask to the value's, keeping the others. */
    static void applyGravity(TextView target, Integer value, int mask) {
        // A null value leaves the gravity unchanged.
        if (value == null) {
            return;
        }
        // Example: gravity 0x33, mask 0x07, value 0x05 give (0x33 & ~0x07) | 0x05 = 0x35.
        target.setGravity((target.getGravity() & ~mask) | (value & mask));
    }
}
