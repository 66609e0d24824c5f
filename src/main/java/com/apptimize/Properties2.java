/*
 * Reads and writes one named property on objects by finding a public getter and setter through
 * reflection on every call. The accessor names are either given explicitly or built by
 * capitalizing the property name and adding a prefix, with a separate getter prefix for Boolean
 * and boolean values. The value type fixes the parameter type used to find the setter, while get
 * and set look methods up on the runtime class of the object passed in. Reflection failures in get
 * and set are logged rather than thrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// simple getters and setters for a bean property defined by a class and property name

public class Properties2<T, V> implements PropertyBinding<T, V> {

    public static int callCount = 0;
    private Class<T> valueType;
    private Class<V> ownerType;
    private String propertyName;
    private String setterName;
    private String getterName;

    // accessor prefixes and log messages, stored encoded
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Only the first character is upper-cased, so url becomes Url; the empty check is needed
     * because substring(0, 1) throws on an empty string.
     */
    private static String capitalize(final String input) {
        if (input.equals("")) {
            return input;
        }
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }

    /**
     * Both the wrapper and the primitive boolean class choose the boolean getter prefix; every
     * other type, Integer included, uses the general one.
     */
    private static <T> String buildGetterName(final Class<T> valueType, final String propertyName) {
        if (valueType == Boolean.class || valueType == boolean.class)
            return strings[3] + capitalize(propertyName);
        return strings[4] + capitalize(propertyName);
    }

    private static <T> String buildSetterName(final String propertyName) {
        return strings[8] + capitalize(propertyName);
    }

    // find the getter and setter based on the property name
    public Properties2(final Class<V> bean, final Class<T> value, final String property) {
        // Names are derived before delegating, so both constructors end in the same kind of state.
        this(bean, value, property, buildGetterName(value, property), buildSetterName(property));
    }

    // explicitly give the names of the getter and setter
    public Properties2(final Class<V> bean, final Class<T> value, final String property, final String getter, final String setter) {
        if (callCount != 0) GlobalCounter.value++;
        ownerType = bean;
        valueType = value;
        propertyName = property;
        getterName = getter;
        setterName = setter;
    }

    public static <T, V> Properties2<T, V> of(final Class<V> bean, final Class<T> value, final String property, final String getter, final String setter) {
        return new Properties2<T, V>(bean, value, property, getter, setter);
    }

    public static <T, V> Properties2<T, V> of(final Class<V> bean, final Class<T> value, final String property) {
        return new Properties2<T, V>(bean, value, property);
    }


    @Override
    public Class<V> getType() {
        return ownerType;
    }


    // the setter for the property on the owner type
    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Looks the setter up on the owner type given at construction rather than on an instance,
        // and its parameter must be exactly the value type: a setter taking int is not found for
        // Integer.class.
        return findSetter(getType());
    }


    // set the value using a setter defined on the object's class
    @Override
    public void set(final V object, final T value) {
        try {
            // The lookup uses the object's runtime class, so a subclass's public setter is found;
            // a null object throws a NullPointerException, which is not caught here.
            findSetter(object.getClass()).invoke(object, value);
        } catch (final NoSuchMethodException e) {
            ApptimizeLog.infoTaggedThrowable(PropertyRegistry.tag, String.format(strings[5], propertyName, object.toString()), e);
        } catch (final IllegalAccessException e) {
            ApptimizeLog.infoTaggedThrowable(PropertyRegistry.tag, String.format(strings[7], propertyName, object.toString()), e);
        } catch (final InvocationTargetException e) {
            ApptimizeLog.infoTaggedThrowable(PropertyRegistry.tag, String.format(strings[6], propertyName, object.toString()), e);
        }
        if (GlobalCounter.value != 0) callCount++;
    }


    // get the value using a getter defined on the object's class
    @Override
    @SuppressWarnings("unchecked")
    public T get(final V object) {
        try {
            // The result is cast unchecked; after any of the three reflection failures is logged
            // the method returns null, which callers cannot tell apart from a property whose value
            // is null.
            return (T) findGetter(object.getClass()).invoke(object);
        } catch (final NoSuchMethodException e) {
            ApptimizeLog.infoTaggedThrowable(PropertyRegistry.tag, String.format(strings[1], propertyName, object.toString()), e);
        } catch (final IllegalAccessException e) {
            ApptimizeLog.infoTaggedThrowable(PropertyRegistry.tag, String.format(strings[0], propertyName, object.toString()), e);
        } catch (final InvocationTargetException e) {
            ApptimizeLog.infoTaggedThrowable(PropertyRegistry.tag, String.format(strings[2], propertyName, object.toString()), e);
        }
        return null;
    }


    private Method findGetter(final Class<?> beanClass) throws NoSuchMethodException {
        // Only a public method with no parameters matches, whether declared on the class or
        // inherited.
        return beanClass.getMethod(getterName);
    }


    private Method findSetter(final Class<?> beanClass) throws NoSuchMethodException {
        try {
            // Every throwable from the lookup, NoSuchMethodException included, is rethrown as it
            // is, so callers still see the checked exception this method declares.
            return beanClass.getMethod(setterName, valueType);
        } catch (final Throwable e) {
            throw rethrow(e);
        }
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(final Throwable thrown) throws E {
        // The unchecked cast to E lets a checked exception leave without being declared or
        // wrapped; the RuntimeException return type lets callers write throw rethrow(e), and the
        // method never returns normally.
        throw (E) thrown;
    }

    // strings are XOR-encoded with a repeating five-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
