package com.apptimize;

/**
 * A setting holding one long value, read and written through a {@link LongPreference}.
 */
public class LongSettingStore {
    static final String logTag = LongSettingStore.class.getSimpleName();

    /**
     * Volatile, so a value written on one thread is seen by readers on others.
     */
    volatile Long value;
}
