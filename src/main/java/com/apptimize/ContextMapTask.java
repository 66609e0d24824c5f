/*
 * Groups the values in the runtime's current state by their owning variant id and publishes the
 * map through the shared reference. With no state the reference is left unchanged.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lists, per id of an enrolled variant, the values that variant sets in the runtime's latest result
 * (key to the value's JSON); null while there is no result.
 */
final class ContextMapTask extends CallCounter {
    static final String TAG = ContextMapTask.class.getSimpleName();
    final ContextMapReader reader;
    final AtomicReference<Map<Long, Map<String, Object>>> result;

    ContextMapTask(ContextMapReader reader, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // The state is read once, so the whole loop works on the same object.
        ExperimentState state = Apptimize.runtime.getState();
        if (state == null) {
            return;
        }
        Map<Long, Map<String, Object>> contexts = new HashMap<Long, Map<String, Object>>();
        for (Map.Entry<String, Long> owner : state.getTimestamps().entrySet()) {
            VariantState variant = state.getVariants().get(owner.getKey());
            // Keys that have no value in getVariants are skipped.
            if (variant == null) {
                continue;
            }
            // The inner map is created the first time an id is seen. For example, keys "a" and "b"
            // both mapped to 7 give {7: {a: …, b: …}}.
            Map<String, Object> values = contexts.get(owner.getValue());
            if (values == null) {
                values = new HashMap<String, Object>();
                contexts.put(owner.getValue(), values);
            }
            try {
                values.put(owner.getKey(), variant.toJson());
            } catch (Exception e) {
                ApptimizeLog.warningThrowable(TAG, owner.getKey(), e);
            }
        }
        // The map is published only after it is complete, so readers never see a partly built map.
        result.set(contexts);
    }
}
