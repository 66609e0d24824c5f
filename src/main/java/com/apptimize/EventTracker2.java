package com.apptimize;

import java.util.Map;

/**
 * Receives the SDK parameters that {@link LogContext} collects from each evaluated configuration
 * (ParameterBuilder.build()). No part of the library tunes itself from them, so they are only logged.
 */
public class EventTracker2 {
    private static final String TAG = EventTracker2.class.getSimpleName();

    public void track(Map<String, Object> parameters) {
        // String.valueOf prints "null" for a null map instead of throwing.
        ApptimizeLog.debugNoTrace(TAG, String.valueOf(parameters));
    }
}
