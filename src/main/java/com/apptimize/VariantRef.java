package com.apptimize;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item set by a variant or a branch: a keyed value ({@link VariantState}, {@link ReplaceItem}) or a
 * provider of a result entry ({@link ProviderItem}).
 */
public abstract class VariantRef extends CrashEvent {

    public static VariantRef fromJson(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        Message2 node = ExperimentTree.nodeFromJson(json, context);
        // The tree parser can return other node kinds; anything that is not a VariantRef is
        // rejected, reported by its kind field.
        if (!(node instanceof VariantRef)) {
            throw new ConfigException2(json.optString("kind"));
        }
        return (VariantRef) node;
    }

    /** The key as it is shown in log messages. */
    public static String formatKey(String key) {
        // The quotes make an empty or space-padded key visible in the log.
        return "'" + key + "'";
    }

    /** Adds the result entries this item carries; none by default. */
    public void collectInto(Collection<ExperimentEntry> entries) {
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.acceptCrashEvent(this);
    }
}
