package com.apptimize;

/**
 * Records the values captured from the app's UI (see {@link ValueSubmitter}).
 */
public interface Log {
    /**
     * Receives one captured numeric value; text goes to recordString.
     */
    void recordLong(long value);

    void recordString(String value);
}
