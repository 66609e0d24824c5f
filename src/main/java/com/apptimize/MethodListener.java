package com.apptimize;

import java.lang.reflect.Method;

/**
 * Callback of a runtime method hook (see HookManager.addListener): told each time the hooked method
 * runs, with the receiver and the arguments of the call.
 */
public abstract class MethodListener {
    public MethodListener() {
    }

    /**
     * The method argument names which hooked method ran, so one listener can serve several hooks.
     */
    public abstract void invoke(Method method, Object proxy, Object[] args);
}
