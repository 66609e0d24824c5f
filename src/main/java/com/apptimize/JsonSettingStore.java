package com.apptimize;

/**
 * A setting whose value is the id/timestamp bookkeeping of {@link LongMapState}, read and written as JSON
 * through {@link #getPreference()}.
 */
public class JsonSettingStore {
    static final String logTag = JsonSettingStore.class.getSimpleName();

    volatile LongMapState data = new LongMapState();

    public Preference<org.json.JSONObject> getPreference() {
        return new JsonPreference(this);
    }

    public LongMapState getData() {
        return data;
    }
}
