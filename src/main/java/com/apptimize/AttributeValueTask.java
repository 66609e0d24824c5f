package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the custom attribute of the reader's name from the runtime's attribute store (shared with the app's
 * other processes).
 */
final class AttributeValueTask extends CallCounter {
    final AttributeValueReader reader;
    final AtomicReference<Object> result;

    AttributeValueTask(AttributeValueReader reader, AtomicReference<Object> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // Assumes the runtime is set up. With no tracker, the result is left unchanged.
        Tracker tracker = Apptimize.runtime.getTracker();
        if (tracker != null) {
            result.set(tracker.getValue(Category.DEFAULT, reader.attributeName));
        }
    }
}
