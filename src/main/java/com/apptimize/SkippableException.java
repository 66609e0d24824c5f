package com.apptimize;

/**
 * An {@link ApplyException} for a property that does not apply to this view (for instance a value the view
 * does not have); it is only logged when {@link DebugFlags#enabled} is set.
 */
public class SkippableException extends ApplyException {
    /**
     * Only the message is kept; no cause is attached.
     */
    public SkippableException(String message) {
        super(message);
    }
}
