package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved state of one experiment the user is enrolled in: which experiment and variant ({@link #info})
 * and when the user was first and last seen in it. Kept in the {@link ConfigSnapshot} between runs.
 */
public class SavedState {
    static final String KEY_INFO = "info";
    static final String KEY_FIRST_SEEN = "firstSeen";
    static final String KEY_LAST_SEEN = "lastSeen";

    public final Info info;
    private final long firstSeen;
    private final long lastSeen;

    SavedState(Info info, long firstSeen, long lastSeen) {
        this.info = info;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    /**
     * The state of an experiment the user has just been enrolled in.
     */
    public static SavedState create(ExperimentData data) {
        // One clock read, so firstSeen and lastSeen start equal.
        long now = System.currentTimeMillis();
        return new SavedState(Info.of(data), now, now);
    }

    /**
     * The state of an experiment the user was already enrolled in: it keeps the first-seen time.
     */
    public static SavedState fromPrevious(ExperimentData data, SavedState previous) {
        // Carries over previous.firstSeen and stamps lastSeen now; previous must not be null.
        return new SavedState(Info.of(data), previous.firstSeen, System.currentTimeMillis());
    }

    public static SavedState fromJson(JSONObject json, ParseContext context) throws JSONException {
        // All three fields are required: getJSONObject and getLong throw JSONException when one is
        // missing.
        Info info = Info.fromJson(json.getJSONObject(KEY_INFO));
        return new SavedState(info, json.getLong(KEY_FIRST_SEEN), json.getLong(KEY_LAST_SEEN));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The keys are the ones fromJson reads, so the output of toJson parses back.
        json.put(KEY_INFO, info.toJson());
        json.put(KEY_FIRST_SEEN, firstSeen);
        json.put(KEY_LAST_SEEN, lastSeen);
        return json;
    }

    /**
     * Which experiment and variant a state is about.
     */
    public static class Info {
        static final String KEY_ID = "id";
        static final String KEY_EXPERIMENT_ID = "experimentId";
        static final String KEY_VARIANT_ID = "variantId";
        static final String KEY_KEY = "key";
        static final String KEY_LABEL = "label";

        private final Long id;
        private final long experimentId;
        private final long variantId;
        private final String key;
        private final String label;

        Info(Long id, long experimentId, long variantId, String key, String label) {
            this.id = id;
            this.experimentId = experimentId;
            this.variantId = variantId;
            this.key = key;
            this.label = label;
        }

        static Info of(ExperimentData data) {
            return new Info(data.getId(), data.getExperimentId(), data.getVariantId(), data.getKey(), data.getLabel());
        }

        static Info fromJson(JSONObject json) throws JSONException {
            return new Info(json.getLong(KEY_ID), json.getLong(KEY_EXPERIMENT_ID), json.getLong(KEY_VARIANT_ID),
                    json.isNull(KEY_KEY) ? null : json.optString(KEY_KEY, null),
                    json.isNull(KEY_LABEL) ? null : json.optString(KEY_LABEL, null));
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_ID, id);
            json.put(KEY_EXPERIMENT_ID, experimentId);
            json.put(KEY_VARIANT_ID, variantId);
            // With org.json, putting a null value removes the key, so a null key or label is left
            // out and read back as null.
            json.put(KEY_KEY, key);
            json.put(KEY_LABEL, label);
            return json;
        }

        public Long getId() {
            return id;
        }
    }
}
