/*
 * Reads and writes a T value on a V object, and also exposes a Method and V's class.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface PropertyBinding<T, V> {
    Method getMethod() throws NoSuchMethodException;

    void set(V object, T value);

    T get(V object);

    Class<V> getType();
}
