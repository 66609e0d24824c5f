/*
 * Gets the runtime error, if any, that applies to one named test by running a TestRuntimeErrorTask
 * with this reader through the runtime queue.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestRuntimeErrorReader extends ConfigVersion<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestRuntimeErrorReader(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException compute() {
        // Starts empty, so null means no error was stored; the exception is returned to the
        // caller, not thrown.
        AtomicReference<RuntimeException> result = new AtomicReference<>();
        Apptimize.runtime.getQueue().runAndWait(new TestRuntimeErrorTask(this, result));
        return result.get();
    }
}
