package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The attribute store the setup shares with the app's other processes, and its checksum. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static Map<String, Object> map(String name, Object value) {
        return Collections.singletonMap(name, value);
    }

    @Test
    public void userAttributeIsStoredAndChangesTheChecksumUntilItIsRemoved() {
        Tracker tracker = Setups.start().getTracker();
        // This is the checksum with no attributes; removing the last attribute must bring back
        // exactly this value.
        long empty = tracker.getStateValue();

        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", tracker.getValue(Category.DEFAULT, "plan"));
        assertNotEquals(empty, tracker.getStateValue());

        // A null value removes the attribute.
        Apptimize.setUserAttribute("plan", null);
        assertEquals(empty, tracker.getStateValue());

        // after each save (which fails too: the store's DB name is blank) the checksum goes to the other
        // processes, looked up under a blank service name (no ActivityManager): that broadcast fails with an
        // NPE on the attribute thread, so awaitPending() would never return
        assertThrows(NullPointerException.class, tracker::onStop);
    }

    /** An attribute that the store loaded (its Worker's load handler) is the one the app and targeting read. */
    @Test
    public void loadedAttributeIsAnsweredAndReachesTheEvaluationContext() {
        AppInstance runtime = Setups.start();
        // The private fields "worker" and "handlers" are read by name, so renaming either breaks
        // this test at run time, not at compile time.
        Worker worker = ReflectionHelpers.getField(runtime.getTracker(), "worker");
        Map<String, List<Worker.Handler>> handlers = ReflectionHelpers.getField(worker, "handlers");
        for (Worker.Handler handler : handlers.get(Worker.DEFAULT_KEY)) {
            // Each load handler under the default key gets the loaded map directly, without a read
            // from the store.
            handler.onLoaded(Collections.singletonMap(Category.DEFAULT, map("plan", "gold")));
        }

        assertEquals("gold", Apptimize.getUserAttribute("plan"));
        ConfigFetcher fetcher = ReflectionHelpers.getField(runtime.getSdkContext().getPollingTimer(), "task");
        // REAPPLY with no tree re-evaluates the current one; only then does the evaluation context
        // hold the attribute.
        fetcher.evaluate(RequestType.REAPPLY, null);
        assertEquals("gold", runtime.getEvalContext().getAttribute("plan"));
    }
}
