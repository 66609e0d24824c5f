package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Resolves the reader's variable: the one registered before under its name and type, else the reader's own (now registered).
 */
final class VarTask extends CallCounter {
    final VarReader reader;
    final AtomicReference<ApptimizeVar> result;

    VarTask(VarReader reader, AtomicReference<ApptimizeVar> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        // The stored result is an earlier variable, not the reader's own, when its name and type
        // were already registered.
        result.set(VariableRegistry.register(reader.apptimizeVar));
    }
}
