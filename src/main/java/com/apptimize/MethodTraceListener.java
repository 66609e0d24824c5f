package com.apptimize;

/**
 * Listener of method tracing: told on entry to and exit from each traced method.
 */
public abstract class MethodTraceListener {
    /**
     * Every callback is abstract, so each subclass must supply all of them; there is no default
     * behaviour.
     */
    public MethodTraceListener() {
    }

    public abstract int getPriority();

    public abstract void initialize();

    public abstract void onMethodEnter(String className, String methodName, long id, Object[] args);

    public abstract void onMethodExit(String className, String methodName, long id, Object[] args);

    public abstract void setStateListener(StateListener listener);

    public abstract void notifyStateChanged();

    public abstract void reset();

    public abstract void onEnabled();

    public abstract void onDisabled();
}
