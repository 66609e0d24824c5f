package com.apptimize;

/**
 * Turns a state read in the older format ({@link LegacyStateParser}) into a {@link SavedState}.
 */
public final class SavedStateConverter {
    private SavedStateConverter() {
    }

    public static SavedState convert(LegacyStateParser legacy) {
        // The legacy format has one time, so it becomes both the first-seen and the last-seen
        // time.
        return new SavedState(legacy.info, legacy.enrolledAt, legacy.enrolledAt);
    }
}
