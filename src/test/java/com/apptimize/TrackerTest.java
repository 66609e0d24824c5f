package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: the attribute store the setup shares with the app's other processes, and its checksum. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private static Map<String, Object> map(String name, Object value) {
        return Collections.singletonMap(name, value);
    }

    @Test
    public void userAttributeIsStoredAndChangesTheChecksumUntilItIsRemoved() {
        Tracker tracker = Setups.start().getTracker();
        long empty = tracker.getStateValue();

        Apptimize.setUserAttribute("plan", "gold");
        assertEquals("gold", tracker.getValue(Category.DEFAULT, "plan"));
        assertNotEquals(empty, tracker.getStateValue());

        Apptimize.setUserAttribute("plan", null);
        assertEquals(empty, tracker.getStateValue());

        // after each save (which fails too: the store's DB name is blank) the checksum goes to the other
        // processes, looked up under a blank service name (no ActivityManager): that broadcast fails with an
        // NPE on the attribute thread, so awaitPending() would never return
        assertThrows(NullPointerException.class, tracker::onStop);
    }

    @Test
    public void checksumFollowsTheMergedTypedValuesAndIsZeroWithoutAHub() {
        AppInstance runtime = Setups.start();
        Tracker tracker = runtime.getTracker();

        tracker.applyChange(Category.DEFAULT, false, map("b", "x"));
        tracker.applyChange(Category.DEFAULT, false, map("a", 1));
        long ab = tracker.getStateValue();
        Map<String, Object> same = new HashMap<>();
        same.put("a", 1);
        same.put("b", "x");
        assertTrue(tracker.applyChange(Category.DEFAULT, true, same));
        assertEquals(ab, tracker.getStateValue());

        // the type of a value counts: "1" is not 1
        assertTrue(tracker.applyChange(Category.DEFAULT, false, map("a", "1")));
        assertNotEquals(ab, tracker.getStateValue());
        assertFalse(tracker.applyChange(Category.DEFAULT, false, map("a", "1")));

        // the library's own (internal) attributes override the app's of the same name
        tracker.applyChange(Category.INTERNAL, false, map("a", 2));
        assertEquals(2, tracker.getAll().get("a"));
        assertEquals("1", tracker.getDefaults().get("a"));

        // without a hub nothing is shared, and the checksum is 0
        runtime.getSdkContext().getState().setHub(null);
        assertEquals(0, tracker.getStateValue());
    }
}
