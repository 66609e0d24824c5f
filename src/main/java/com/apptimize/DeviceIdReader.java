/*
 * Reads the device id by running a DeviceIdTask through runAndWait and returning what it put in a
 * reference that starts null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DeviceIdReader extends ConfigVersion<String> {
    DeviceIdReader() {}

    @Override
    public String compute() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        Apptimize.runtime.getQueue().runAndWait(new DeviceIdTask(this, result));
        return result.get();
    }
}
