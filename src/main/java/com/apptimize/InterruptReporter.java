package com.apptimize;

/**
 * Reports that the library was disabled (kill switch) while it was handling a lifecycle callback.
 */
public final class InterruptReporter {
    static final String TAG = InterruptReporter.class.getSimpleName();
    static int count;

    private InterruptReporter() {
    }

    public static synchronized void report() {
        // Counts every report since the class was loaded. This class never resets it.
        count++;
        ApptimizeLog.warning(TAG, "disabled during a lifecycle callback (" + count + ")");
    }
}
