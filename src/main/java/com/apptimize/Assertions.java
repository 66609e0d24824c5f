package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Debug checks and traces of the library. Broken invariants are logged as errors; the traces are only
 * written when {@link DebugFlags#debugLogging} is on.
 */
public final class Assertions {
    private static final String TAG = Assertions.class.getSimpleName();

    private Assertions() {
    }

    /** Logs an error when the list is null or holds a null element. */
    public static void checkList(String label, List<?> list) {
        // Only logs; the caller goes on with the list as it is.
        if (list == null || list.contains(null)) {
            ApptimizeLog.errorTagged(TAG, label + ": " + list);
        }
    }

    /** Traces the read of a piece of state (with the calling thread). */
    public static void checkState(String label) {
        // Checked first so the label string is only built when tracing is on.
        if (DebugFlags.debugLogging) {
            // The thread name shows which thread read the state.
            ApptimizeLog.verboseTagged(TAG, label + " @" + Thread.currentThread().getName());
        }
    }

    /** Traces a call that is passed on to a hooked method. */
    public static void verify(String label, Method method, Object thisObj, Object[] args) {
        if (DebugFlags.debugLogging) {
            // Arrays.toString prints "null" for a null argument array.
            ApptimizeLog.verboseTagged(TAG, label + " " + method + " " + thisObj + " " + Arrays.toString(args));
        }
    }

    /** Traces a view. */
    public static void logView(String label, View view) {
        if (DebugFlags.debugLogging) {
            ApptimizeLog.verboseTagged(TAG, label + " " + view);
        }
    }

    /** Traces an element applied to a view. */
    public static void logElement(String label, Element element) {
        if (DebugFlags.debugLogging) {
            ApptimizeLog.verboseTagged(TAG, label + " " + element);
        }
    }
}
