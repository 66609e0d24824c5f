/*
 * STAND-IN, not the real thing. The library's HookManager is runtime method hooking of the app's own
 * classes (it rewrites methods so that listeners hear of their calls, and gives access to hidden
 * framework state through a delegate). Nothing on this JVM can do that, so this plain stand-in only lets
 * the code run: no hook is ever active, no hidden-API delegate is ever ready, listeners are not kept (they
 * would never be called), and invokeOriginal calls the method by reflection.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HookManager {
    /** Set by a listener that was called (EnableFlagHandler); never set here. */
    public static volatile boolean passed;

    private HookManager() {
    }

    /** No hook is installed, so the listener of the method would never be called: it is not kept. */
    public static void addListener(Method method, MethodListener listener) {
    }

    /** Whether the hidden-API delegate is ready: never, here. */
    public static boolean isDelegateReady() {
        return false;
    }

    public static void releaseDelegate() {
    }

    /** Whether the device is known to the hooking layer as a developer's: never, here. */
    public static boolean isKnownDevice() {
        return false;
    }

    /** Whether a hooked call is running: never, here. */
    public static boolean hasActiveCalls() {
        return false;
    }

    /** Whether hooking is set up and active: never, here. */
    public static boolean isReadyAndActive() {
        return false;
    }

    /** Calls the method itself (there is no hook to go around) with the arguments. */
    public static Object invokeOriginal(Object thisObj, Method method, Object result, Object[] args) {
        try {
            method.setAccessible(true);
            return method.invoke(thisObj, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new WrappedRuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new WrappedRuntimeException(e);
        }
    }
}
