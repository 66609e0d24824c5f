package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The facade's setup makes the runtime and joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        // Setup reads the stored values, so each test clears them; otherwise one test's stored
        // tree would reach the next test's setup.
        RuntimeFactsTest.clearStores();
    }

    /** Setup makes context, queue, executor, engine (it evaluates the stored tree at once), hub and activity tracking. */
    @Test
    public void setupMakesTheRuntime() throws Exception {
        // The tree must be stored before start(), because the engine evaluates the stored tree
        // during setup.
        RuntimeFactsTest.store("apptimize-config", "{\"version\":2}");
        final AppInstance runtime = Setups.start();

        assertNotNull(runtime);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), runtime.getSdkContext().getAppInfo().getName());
        assertNotNull(ExecutorHolder.executor);
        assertNotNull(runtime.getQueue());

        // the engine's REAPPLY at setup evaluates the stored tree; its result reaches the runtime on the main thread
        Setups.until(() -> runtime.getState() != null);
        // The stored "version":2 shows up as a root node type of 2.
        assertEquals(2, runtime.getState().getRootNode().getType());
        // The evaluation result is tied to this device: its token is the device id.
        assertEquals(runtime.getDeviceId(), runtime.getState().getToken());

        assertNotNull(runtime.getHub());
        assertSame(runtime.getHub(), Apptimize.getServiceClient());

        // activity tracking: a resumed activity is attached on its UI thread, where the dispatcher's work runs
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ActivityTest.Probe probe = new ActivityTest.Probe();
        // The probe runs on the UI thread with the dispatcher's other work, so it is polled for
        // rather than checked at once.
        ActivityTest.store().dispatcher.dispatch(probe);
        Setups.until(() -> probe.seen.contains(activity));
    }

    /** Before setup every public call answers its default and runs nothing of the library. */
    @Test
    public void callsBeforeSetupAnswerDefaults() {
        // Clears any runtime an earlier test in this JVM started, so the calls below see the state
        // before setup.
        Apptimize.runtime = null;
        final boolean[] baseline = {false};

        assertEquals(3, Apptimize.getIntegerVariable("count", 3));
        assertEquals("d", Apptimize.getStringVariable("title", "d"));
        assertEquals(Integer.valueOf(4), ApptimizeVar.createInteger("start-int", 4).value());
        assertNull(Apptimize.getTestInfo());
        assertNull(Apptimize.getInstantUpdateOrWinnerInfo());
        assertTrue(Apptimize.getMetadataStateFlags().isEmpty());
        assertNull(Apptimize.getClientId());
        assertNull(Apptimize.getDeviceId());
        assertNull(Apptimize.getSdkVersion());
        assertNull(Apptimize.getContextMap());
        assertNull(Apptimize.getServiceClient());
        Apptimize.setUserAttribute("plan", "gold");
        assertNull(Apptimize.getUserAttribute("plan"));
        // With no runtime, the baseline runs at once, which is why baseline[0] is checked right
        // after. It is an array so the anonymous class can set it.
        Apptimize.runTest("test7", new ApptimizeTest() {
            @Override
            public void baseline() {
                baseline[0] = true;
            }
        });
        assertTrue(baseline[0]);
        // No call above may start the runtime as a side effect.
        assertNull(Apptimize.runtime);
    }
}
