package com.apptimize;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device properties a configuration's targeting asks for ({@code ExperimentTree.getDeviceProperties()}):
 * {@link #collect} picks their values from the device description ({@link AppUtils#buildDeviceInfo}),
 * {@link #getValues} hands them to the evaluation context.
 */
public class DeviceInfo2 {
    private static final String TAG = DeviceInfo2.class.getSimpleName();

    private final Context context;
    private Map<String, Object> source;
    /**
     * Volatile because getValues is not synchronized and reads whatever collect published last. It
     * starts empty.
     */
    private volatile Map<String, Object> values = Collections.emptyMap();

    public DeviceInfo2(Context context) {
        this.context = context;
    }

    /** Collects the values of the named properties (all known ones when the list is null). */
    public synchronized void collect(Collection<String> properties, EvalContext evalContext) {
        Map<String, Object> all = source();
        Map<String, Object> picked = new HashMap<>();
        if (properties == null) {
            picked.putAll(all);
        } else {
            for (String name : properties) {
                // Names missing from the device description are left out, not mapped to null.
                if (all.containsKey(name)) {
                    picked.put(name, all.get(name));
                }
            }
        }
        // Replaced whole, so a reader never sees a half-filled map.
        values = Collections.unmodifiableMap(picked);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private Map<String, Object> source() {
        // Built once and kept, even when a failure left it partial or empty; later collects never
        // retry.
        if (source == null) {
            Map<String, Object> map = new HashMap<>();
            try {
                JSONObject info = AppUtils.buildDeviceInfo(context, true);
                Iterator<String> keys = info.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, info.get(key));
                }
            } catch (JSONException | RuntimeException e) {
                // On failure the map keeps the keys read before it, and collection goes on with
                // those.
                ApptimizeLog.debugNoTraceThrowable(TAG, String.valueOf(e.getMessage()), e);
            }
            source = map;
        }
        return source;
    }
}
