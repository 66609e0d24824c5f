/*
 * Fetches a map of per-id attribute maps by running a ContextMapTask, which receives this reader
 * and its options, through runAndWait on the runtime queue.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class ContextMapReader extends ConfigVersion<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    ContextMapReader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> compute() {
        // Starts null, so null comes back if the task stores nothing.
        AtomicReference<Map<Long, Map<String, Object>>> mapRef = new AtomicReference<>(null);
        Apptimize.runtime.getQueue().runAndWait(new ContextMapTask(this, mapRef));
        return mapRef.get();
    }
}
