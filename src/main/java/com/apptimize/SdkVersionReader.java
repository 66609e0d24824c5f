/*
 * Reads the SDK version string by running a SdkVersionTask through runAndWait, returning null if
 * nothing is stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class SdkVersionReader extends ConfigVersion<String> {
    SdkVersionReader() {}

    @Override
    public String compute() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        Apptimize.runtime.getQueue().runAndWait(new SdkVersionTask(this, result));
        return result.get();
    }
}
