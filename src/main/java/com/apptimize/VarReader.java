/*
 * Resolves an ApptimizeVar by running a VarTask with this reader through the runtime queue and
 * returning what the task stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarReader extends ConfigVersion {
    final ApptimizeVar apptimizeVar;

    VarReader(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    /**
     * Narrows the return type to ApptimizeVar; the result is null if the task stores nothing.
     */
    @Override
    public ApptimizeVar compute() {
        final AtomicReference<ApptimizeVar> result = new AtomicReference<>();
        Apptimize.runtime.getQueue().runAndWait(new VarTask(this, result));
        return result.get();
    }
}
