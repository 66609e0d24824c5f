package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the String dynamic variable of the reader from the runtime's latest result; unset, it keeps its default.
 */
final class StringVariableTask extends CallCounter {
    final StringVariableReader reader;
    final AtomicReference<String> result;

    StringVariableTask(StringVariableReader reader, AtomicReference<String> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        Object value = Apptimize.runtime.lookupVariable(reader.varName, ApptimizeVar.TYPE_STRING);
        // A null lookup leaves the reference untouched, so the caller's default stays; any
        // non-null value is turned into its String form.
        if (value != null) {
            result.set(String.valueOf(value));
        }
    }
}
