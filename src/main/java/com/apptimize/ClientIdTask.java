package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the client id (the id the experiments are bucketed on) of the runtime.
 */
final class ClientIdTask extends CallCounter {
    final ClientIdReader reader;
    final AtomicReference<String> result;

    ClientIdTask(ClientIdReader reader, AtomicReference<String> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // The caller sees the id only after this has run; until then the result holds its previous
        // value.
        result.set(Apptimize.runtime.getClientId());
    }
}
