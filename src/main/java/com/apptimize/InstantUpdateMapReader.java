/*
 * Fetches the map of instant updates and winners, keyed by string, by running an
 * InstantUpdateMapTask, which gets this reader and its options, through the runtime queue.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantUpdateMapReader extends ConfigVersion<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {
    final ApptimizeOptions options;

    InstantUpdateMapReader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> compute() {
        // Starts null; the reader returns whatever the task leaves here, so callers must handle a
        // null map.
        AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> mapRef = new AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>>(null);
        Apptimize.runtime.getQueue().runAndWait(new InstantUpdateMapTask(this, mapRef));
        return mapRef.get();
    }
}
