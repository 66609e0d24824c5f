/*
 * Resolves a string variable by name, starting from a default, by running a StringVariableTask
 * with this reader through the runtime queue.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableReader extends ConfigVersion<String> {
    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariableReader(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String compute() {
        // Seeded with the default, so the default is returned unless the task stores another
        // string, which may be null.
        final AtomicReference<String> result = new AtomicReference<>(this.defaultValue);
        Apptimize.runtime.getQueue().runAndWait(new StringVariableTask(this, result));
        return result.get();
    }
}
