package com.apptimize;

/**
 * A setting whose value is the id/timestamp bookkeeping of {@link LongMapState}, read and written as JSON
 * through a {@link JsonPreference}.
 */
public class JsonSettingStore {
    static final String logTag = JsonSettingStore.class.getSimpleName();

    /**
     * Volatile: each reader sees the latest whole state object that any thread published.
     */
    volatile LongMapState data = new LongMapState();
}
