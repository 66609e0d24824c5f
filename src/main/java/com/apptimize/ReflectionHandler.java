/*
 * Contract for registering reflected methods, with Context-based initialization and queries for
 * the handler's name and its enabled and loaded state.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

public interface ReflectionHandler {
    void init();
    boolean initialize(Context context, boolean enabled);
    void register(Method method, int maxRedirects, boolean validate);
    void registerMethod(Method method);

    String getName();

    boolean isEnabled();
    boolean isLoaded();
}
