/*
 * Fetches the map of test info by test name by running a TestInfoMapTask, which gets this reader
 * and its options, through runAndWait.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoMapReader extends ConfigVersion<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoMapReader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> compute() {
        // Starts null; a null map is returned if the task stores none.
        AtomicReference<Map<String, ApptimizeTestInfo>> mapRef = new AtomicReference<>(null);
        Apptimize.runtime.getQueue().runAndWait(new TestInfoMapTask(this, mapRef));
        return mapRef.get();
    }
}
