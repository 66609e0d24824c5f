package com.apptimize;

/**
 * A setting holding one long value, read and written through {@link #getPreference()}.
 */
public class LongSettingStore {
    static final String logTag = LongSettingStore.class.getSimpleName();

    volatile Long value;

    public Preference<Long> getPreference() {
        return new LongPreference(this);
    }

    public Long getValue() {
        return value;
    }
}
