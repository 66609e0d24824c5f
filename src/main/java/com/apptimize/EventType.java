package com.apptimize;

import java.util.Locale;

/**
 * The internal diagnostics events. Each one is recorded at most once per process by the
 * {@link EventDispatcher} and reported under {@link #getName()}.
 */
public enum EventType {
    CERTIFICATE,
    CONFIG_CACHED,
    DUPLICATE_KEY,
    EMPTY_BODY,
    ID_STATE,
    LOGGED_ERROR,
    RESET,
    VALUE_MISMATCH;

    /**
     * The name under which the event is reported.
     */
    public String getName() {
        // Locale.US keeps the name fixed whatever the device locale, e.g. VALUE_MISMATCH becomes
        // "value_mismatch".
        return name().toLowerCase(Locale.US);
    }
}
