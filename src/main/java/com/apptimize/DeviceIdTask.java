package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the id of this install, stored in the app's preferences.
 */
final class DeviceIdTask extends CallCounter {
    final DeviceIdReader reader;
    final AtomicReference<String> result;

    DeviceIdTask(DeviceIdReader reader, AtomicReference<String> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // The id reaches the caller only through the shared reference, which stays unset until
        // this runs.
        result.set(Apptimize.runtime.getDeviceId());
    }
}
