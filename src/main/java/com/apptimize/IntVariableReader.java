/*
 * Resolves an integer variable by name, starting from a default, by running an IntVariableTask
 * with this reader through the runtime queue.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableReader extends ConfigVersion<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntVariableReader(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer compute() {
        // Seeded with the default, so the default is returned unless the task stores another
        // value; the int is boxed to Integer on return.
        final AtomicInteger result = new AtomicInteger(defaultValue);
        Apptimize.runtime.getQueue().runAndWait(new IntVariableTask(this, result));
        return result.get();
    }
}
