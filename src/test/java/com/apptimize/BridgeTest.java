/*
 * Checks how enrolment results reach the analytics bridges. The first test starts a setup and
 * reads private fields to reach the polling timer's ConfigFetcher, then the fetcher's engine, then
 * the ResultForwarder among that engine's listeners. It plants a Recorder in the forwarder's
 * bridge list and feeds two trees through the fetcher, waiting after each one for the recorder to
 * receive its next entry. The second test makes both bridge kinds directly and calls them while
 * they are unavailable.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Events forwarded to the analytics libraries found by reflection. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /** An available analytics library: records what it is sent. */
    static class Recorder implements BridgeApi {
        /**
         * The recorder may be written off the test thread while Setups.until polls its size, and a
         * copy-on-write list is safe to read across threads without locking.
         */
        final List<String> sent = new CopyOnWriteArrayList<String>();

        public boolean isAvailable() {
            return true;
        }

        public String getName() {
            return "recorder";
        }

        public void sendWithAttributes(String eventName, Map<String, String> attributes) {
            sent.add(eventName + " " + attributes);
        }

        public void sendWithTags(String eventName, String[] tags) {
            // Arrays.toString turns tags {"k7"} into "[k7]", which gives the expected entry "t7
            // [k7]".
            sent.add(eventName + " " + Arrays.toString(tags));
        }
    }

    /**
     * Seed size 1 with the range [0,1] puts every user in this one allocation. The variants text
     * is spliced in raw, so "" gives an allocation with no items. Quotes are swapped only after
     * the string is assembled.
     */
    private static String tree(int version, String variants) {
        return ("{'version':" + version + ",'children':[{'kind':'seed','seed':'s','size':1,'children':[{'kind':'allocation',"
                + "'ranges':[[0,1]],'items':[" + variants + "]}]}]}").replace('\'', '"');
    }

    /** The setup keeps only the bridges whose library was found; enrolments and unenrolments reach them. */
    @Test
    public void enrolmentsReachTheAvailableBridgesOnly() throws Exception {
        AppInstance app = Setups.start();
        ConfigFetcher fetcher = ReflectionHelpers.getField(app.getSdkContext().getPollingTimer(), "task");
        LogContext engine = ReflectionHelpers.getField(fetcher, "engine");
        ResultForwarder forwarder = null;
        // Keeps the last ResultForwarder among the listeners. If there is none, forwarder stays
        // null and the field read below fails.
        for (Listener listener : engine.listeners) {
            forwarder = listener instanceof ResultForwarder ? (ResultForwarder) listener : forwarder;
        }
        // The test relies on this being the forwarder's own list: the recorder added to it is what
        // receives the events.
        List<BridgeApi> bridges = ReflectionHelpers.getField(forwarder, "bridges");
        // both libraries are looked up under blank class names: neither is found, so none is kept
        assertTrue(bridges.isEmpty());

        final Recorder recorder = new Recorder();
        bridges.add(recorder);
        String variant = "{'kind':'variant','id':71,'experimentId':7,'name':'t7','key':'k7'}";
        // Version 1 enrols variant 71 of experiment 7, so the forwarder sends name "t7" with tag
        // "k7".
        fetcher.evaluate(RequestType.STORE, ExperimentTree.fromJson(new JSONObject(tree(1, variant)), app.getSdkContext()));
        // Evaluation finishes asynchronously, so the recorder's size is the only point where the
        // test can synchronise.
        Setups.until(() -> recorder.sent.size() == 1);
        // Version 2 has an empty allocation, which drops variant 71; the unenrolment appends the
        // reason as a second tag.
        fetcher.evaluate(RequestType.STORE, ExperimentTree.fromJson(new JSONObject(tree(2, "")), app.getSdkContext()));
        Setups.until(() -> recorder.sent.size() == 2);
        assertEquals(Arrays.asList("t7 [k7]", "t7 [k7, EXPERIMENT_STOPPED]"), recorder.sent);
    }

    /** Unavailable bridges (their libraries are looked up under blank class names) send nothing and do not throw. */
    @Test
    public void unavailableOrFailingBridgesDoNotThrow() throws Exception {
        Setups.start();
        ReflectionBridge bridge = new ReflectionBridge();
        ReflectiveTracker tracker = new ReflectiveTracker();
        assertFalse(bridge.isAvailable());
        assertFalse(tracker.isAvailable());
        // Nothing is asserted: the test passes if none of these four calls throws.
        bridge.sendWithTags("e", new String[] {"k"});
        bridge.sendWithAttributes("e", Collections.<String, String>emptyMap());
        tracker.sendWithTags("e", new String[] {"k"});
        tracker.sendWithAttributes("e", Collections.<String, String>emptyMap());
    }
}
