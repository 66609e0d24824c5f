package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the SDK version of the device the library runs on.
 */
final class SdkVersionTask extends CallCounter {
    final SdkVersionReader reader;
    final AtomicReference<String> result;

    SdkVersionTask(SdkVersionReader reader, AtomicReference<String> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // The answer goes back through the shared reference, to be read after the task has run.
        result.set(AppUtils.getSdkVersion());
    }
}
