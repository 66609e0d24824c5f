/*
 * Declares a tree source that accepts other sources with a priority, binds methods through view
 * property bindings, and exposes start, stop, flush, reset, clear and release operations.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface BindingTarget extends TreeSource
{
    public abstract void reset();

    public abstract void flush();

    public abstract void bind(TreeSource source, Integer priority);

    public abstract void clear();

    @SuppressWarnings("WeakerAccess")
    public abstract void bindMethod(ViewPropertyBinding<?, ?, ?> binding, Method method);

    public abstract void start();

    public abstract void stop();

    public abstract void release();
}
