package com.apptimize;

/**
 * A property value could not be read from a view or applied to it (unchecked: it crosses the converters
 * and property accessors, which do not declare it).
 */
public class ApplyException extends RuntimeException {
    public ApplyException(String message) {
        super(message);
    }

    /**
     * The failure is kept as the cause, so its stack trace survives.
     */
    public ApplyException(String message, Throwable cause) {
        super(message, cause);
    }
}
