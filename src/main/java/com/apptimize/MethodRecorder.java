package com.apptimize;

import java.lang.reflect.Method;

/**
 * Debugging aid ({@link DebugFlags#recordMethods}): logs the hooked setters the app calls on tracked views.
 */
public final class MethodRecorder {
    private static final String TAG = MethodRecorder.class.getSimpleName();

    private MethodRecorder() {
    }

    public static void record(ViewPropertyBinding<?, ?, ?> binding, Method method) {
        // Logs the binding and the method, for example "b <- android.widget.TextView.setText".
        ApptimizeLog.debug(TAG, binding + " <- " + method.getDeclaringClass().getName() + "." + method.getName());
    }
}
