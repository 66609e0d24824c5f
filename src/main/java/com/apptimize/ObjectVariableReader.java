/*
 * Resolves an object variable from an ApptimizeVar, starting from a default, by running an
 * ObjectVariableTask with this reader through the runtime queue.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariableReader extends ConfigVersion {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    ObjectVariableReader(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object compute() {
        // Seeded with the default, which is what comes back unless the task stores another value.
        final AtomicReference<Object> result = new AtomicReference<>(this.defaultValue);
        Apptimize.runtime.getQueue().runAndWait(new ObjectVariableTask(this, result));
        return result.get();
    }
}
