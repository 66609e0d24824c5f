/*
 * Reads the client id by running a ClientIdTask through the runtime queue's runAndWait, returning
 * whatever the task left in a reference that starts null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ClientIdReader extends ConfigVersion<String> {
    ClientIdReader() {}

    @Override
    public String compute() {
        final AtomicReference<String> result = new AtomicReference<>(null);
        Apptimize.runtime.getQueue().runAndWait(new ClientIdTask(this, result));
        return result.get();
    }
}
