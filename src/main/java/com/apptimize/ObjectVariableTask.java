package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the value of the reader's ApptimizeVar from the runtime's latest result; unset, it keeps its default.
 */
final class ObjectVariableTask extends CallCounter {
    final ObjectVariableReader reader;
    final AtomicReference<Object> result;

    ObjectVariableTask(ObjectVariableReader reader, AtomicReference<Object> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeVar var = reader.apptimizeVar;
        Object value = Apptimize.runtime.lookupVariable(var.getName(), var.getType());
        if (value != null) {
            result.set(value);
        }
    }
}
