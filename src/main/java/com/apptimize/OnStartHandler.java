package com.apptimize;

import java.util.Map;

/** Puts the attributes loaded from the shared store into the tracker. */
class OnStartHandler extends Worker.Handler {
    private final Tracker tracker;

    OnStartHandler(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onLoaded(Map<Category, Map<String, Object>> values) {
        // Categories are applied in enum order rather than map order; a category with nothing
        // stored is skipped.
        for (Category category : Category.values()) {
            Map<String, Object> stored = values.get(category);
            if (stored != null) {
                tracker.applyChange(category, true, stored);
            }
        }
    }
}
