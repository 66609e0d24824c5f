package com.apptimize;

/**
 * What the parsers and the network client need from the runtime: the diagnostics event
 * reporter and the clock. Implemented by {@link SdkContext}.
 */
public interface ParseContext {
    EventDispatcher getEventReporter();

    /**
     * May return null; PageTracker checks for null before reading the time.
     */
    ServerClock getClock();
}
