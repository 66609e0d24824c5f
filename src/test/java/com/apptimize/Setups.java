package com.apptimize;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test helper: sets the library up as an app does, and waits for its asynchronous work. */
final class Setups {
    private Setups() {
    }

    /** A fresh setup through the facade (the static runtime of an earlier test is dropped first). */
    static AppInstance start(ApptimizeOptions options) {
        // The facade's runtime is static and outlives a test in the same JVM; clearing it makes
        // setup build a new runtime.
        Apptimize.runtime = null;
        Apptimize.appIdListed = false;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "test-app-key", options);
        // Runs what setup posted to the main thread before the runtime is handed back.
        idle();
        return Apptimize.runtime;
    }

    static AppInstance start() {
        return start(new ApptimizeOptions());
    }

    /** Runs what is posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (running the main thread's work) until the condition holds, or fails after five seconds. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // The condition may wait on main-thread work, so that work is run each round; the 20
            // ms sleep lets background threads progress.
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
