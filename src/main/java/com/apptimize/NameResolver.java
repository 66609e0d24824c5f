package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reflection name helpers.
 */
public class NameResolver {

    /** The name under which the class is known to the runtime context's hook session. */
    public static String resolve(SdkContext context, Class<?> type) {
        // Gives the same result as defaultName(type), for example "android.widget.TextView".
        return defaultName(type);
    }

    public static String defaultName(Class<?> type) {
        return type.getName();
    }

    /** The public or declared method with that name and those parameters, made accessible; null if there is none. */
    public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        // Walks from type up through its superclasses, so inherited private methods are found and
        // the most derived one wins. Interfaces are not searched, and a null type gives null.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            } catch (RuntimeException e) {
                ApptimizeLog.debugNoTraceThrowable(NameResolver.class.getSimpleName(), name, e);
                return null;
            }
        }
        return null;
    }
}
