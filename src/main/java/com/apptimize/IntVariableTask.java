package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the int dynamic variable of the reader from the runtime's latest result; unset, it keeps its default.
 */
final class IntVariableTask extends CallCounter {
    final IntVariableReader reader;
    final AtomicInteger result;

    IntVariableTask(IntVariableReader reader, AtomicInteger result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        Object value = Apptimize.runtime.lookupVariable(reader.varName, ApptimizeVar.TYPE_INTEGER);
        // Any number is narrowed by intValue, so 2.9 becomes 2. A non-number or null keeps the
        // default.
        if (value instanceof Number) {
            result.set(((Number) value).intValue());
        }
    }
}
