package com.apptimize;

import android.view.View;

/**
 * An app object (fragment) created its view: builds the object's view tree, applies the config to it and
 * fires its triggers, unless the object belongs to an activity that is not tracked.
 */
class ObjectTask extends CallCounter {
    final EventStore2 store;
    final Object object;
    final View view;
    final Integer index;

    ObjectTask(EventStore2 store, Object object, View view, Integer index) {
        this.store = store;
        this.object = object;
        this.view = view;
        this.index = index;
    }

    @Override
    public void run() {
        // Only an explicit FALSE skips the object; an absent entry or TRUE goes ahead.
        if (Boolean.FALSE.equals(store.visibilityCache.get(object))) {
            return;
        }
        // The tree must exist before listeners attach to it, and the triggers fire last.
        ViewNode node = store.getObjectView(object, view, index);
        store.attachListeners(node, view);
        store.sink.fire(store.getObjectTriggers(object, index));
    }
}
