/*
 * Moves a tracker's per-category attribute maps to and from one JSON string in the settings store.
 * pause() gathers the maps on the calling thread, then a single daemon thread saves them and
 * notifies handlers; restart() queues a load on that same thread and passes the result to each
 * handler, so loads and saves finish in the order they were asked for. Handler lists are guarded
 * by the instance lock and copied before callbacks run.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the attributes of a {@link Tracker} in the shared settings store, so that every process of the
 * app sees them: {@link #restart()} loads them, {@link #pause()} saves them. The work runs in order on the
 * worker's thread; the handlers registered under the key hear when a load or a save is done.
 */
public class Worker {
    private static final String TAG = Worker.class.getSimpleName();
    /** The settings key of the tracker's attributes. */
    public static final String DEFAULT_KEY = "trackerAttributes";

    /** Told when the values stored under a key were loaded or saved. */
    public abstract static class Handler {
        /**
         * Both callbacks default to doing nothing, so a handler overrides only the one it needs.
         */
        public void onLoaded(Map<Category, Map<String, Object>> values) {
        }

        public void onSaved() {
        }
    }

    private final Tracker tracker;
    private final Settings settings;
    private final Map<String, List<Handler>> handlers = new HashMap<String, List<Handler>>();
    /**
     * One daemon thread: queued loads and saves run one at a time in submission order and never
     * keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ApptimizeAttributes");
            thread.setDaemon(true);
            return thread;
        }
    });

    public Worker(Tracker tracker, Settings settings, SdkContext context) {
        this.tracker = tracker;
        this.settings = settings;
    }

    public synchronized void addHandler(String key, Handler handler) {
        List<Handler> list = handlers.get(key);
        if (list == null) {
            list = new ArrayList<Handler>();
            handlers.put(key, list);
        }
        list.add(handler);
    }

    /**
     * Returns a copy, so handlers added during a callback do not disturb the loop; an unknown key
     * gives an empty list.
     */
    private synchronized List<Handler> handlersOf(String key) {
        List<Handler> list = handlers.get(key);
        return list == null ? new ArrayList<Handler>() : new ArrayList<Handler>(list);
    }

    /** Loads the stored attributes again. */
    public void restart() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A RuntimeException from the load or from a handler is logged, and the handlers
                // after it in the loop are then skipped.
                try {
                    Map<Category, Map<String, Object>> values = load(DEFAULT_KEY);
                    for (Handler handler : handlersOf(DEFAULT_KEY)) {
                        handler.onLoaded(values);
                    }
                } catch (RuntimeException e) {
                    ApptimizeLog.errorTaggedThrowable(TAG, "Cannot load the attributes", e);
                }
            }
        });
    }

    /** Saves the tracker's current attributes. */
    public void pause() {
        // The maps are collected here, on the caller's thread, before the save is queued on the
        // worker thread.
        final Map<Category, Map<String, Object>> values = new EnumMap<Category, Map<String, Object>>(Category.class);
        for (Category category : Category.values()) {
            values.put(category, tracker.getByCategory(category));
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    save(DEFAULT_KEY, values);
                } catch (RuntimeException e) {
                    ApptimizeLog.errorTaggedThrowable(TAG, "Cannot store the attributes", e);
                }
                // Handlers hear onSaved even when the save failed, since its errors are caught
                // above.
                try {
                    for (Handler handler : handlersOf(DEFAULT_KEY)) {
                        handler.onSaved();
                    }
                } catch (RuntimeException e) {
                    ApptimizeLog.errorTaggedThrowable(TAG, "Cannot share the stored attributes", e);
                }
            }
        });
    }

    private Map<Category, Map<String, Object>> load(String key) {
        Map<Category, Map<String, Object>> result = new EnumMap<Category, Map<String, Object>>(Category.class);
        String stored;
        // The store is reset in finally, even when reading the setting throws.
        EventStore store = settings.createStore();
        try {
            stored = store.getSetting(key);
        } finally {
            store.reset();
        }
        // Nothing stored yet: every category is absent from the result map, not mapped to an empty
        // map.
        if (stored == null) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(stored);
            for (Category category : Category.values()) {
                JSONObject values = json.optJSONObject(category.name());
                // A category missing from the JSON, or not a JSON object there, is left out of the
                // result.
                if (values == null) {
                    continue;
                }
                Map<String, Object> map = new HashMap<String, Object>();
                Iterator<String> names = values.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    map.put(name, values.get(name));
                }
                result.put(category, map);
            }
        } catch (JSONException e) {
            // Malformed JSON is logged, and the categories read before the error stay in the
            // result.
            ApptimizeLog.errorTaggedThrowable(TAG, "Cannot read the stored attributes", e);
        }
        return result;
    }

    private void save(String key, Map<Category, Map<String, Object>> values) {
        Accessor accessor = settings.createAccessor();
        try {
            JSONObject json = new JSONObject();
            // Each category present in values is written under its enum name, as a nested JSON
            // object.
            for (Map.Entry<Category, Map<String, Object>> entry : values.entrySet()) {
                json.put(entry.getKey().name(), new JSONObject(entry.getValue()));
            }
            // The old value is deleted before the new one is put and flush writes both; the
            // accessor is reset in finally on success or failure.
            accessor.deleteValue(key);
            accessor.putValue(key, json.toString());
            accessor.flush();
        } catch (JSONException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, "Cannot store the attributes", e);
        } finally {
            accessor.reset();
        }
    }
}
