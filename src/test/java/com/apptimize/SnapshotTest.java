package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Saving and restoring the experiment-state snapshot (ConfigSnapshot, ExperimentState to/from JSON).
 * Every JSON key of both classes is a blank table entry, so all fields are written under the one key ""
 * (the last one written stays) and read back from it: neither round-trips.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    /** One experiment (7) with one variant (71) that takes everyone. */
    static final String TREE = "{\"version\":3,\"children\":[{\"kind\":\"seed\",\"seed\":\"exp-7\",\"size\":100,\"children\":["
            + "{\"kind\":\"allocation\",\"ranges\":[[0,100]],\"items\":[{\"kind\":\"variant\",\"id\":71,\"experimentId\":7,"
            + "\"name\":\"test7\",\"key\":\"variantB\",\"items\":[{\"kind\":\"value\",\"key\":\"int:count\",\"value\":5}]}]}]}]}";

    /** Sets up with TREE as the stored configuration and waits for its evaluation result. */
    static AppInstance startWithTree() throws Exception {
        // The same store format as RuntimeFactsTest.store: the tree under a "tree" member.
        FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFileStreamPath("apptimize-config"));
        out.write(new JSONObject().put("tree", new JSONObject(TREE)).toString().getBytes("UTF-8"));
        out.close();
        final AppInstance runtime = Setups.start();
        // State and snapshot are produced after setup returns; both are awaited so neither is read
        // as null too early.
        Setups.until(() -> runtime.getState() != null && runtime.getSnapshot() != null);
        return runtime;
    }

    /** The setup's state and snapshot: the text keeps only the last field written; reading it back gives null. */
    @Test
    public void stateAndSnapshotDoNotRoundTrip() throws Exception {
        AppInstance runtime = startWithTree();
        ExperimentState state = runtime.getState();
        assertEquals(Collections.singleton(71L), state.getActiveIds());

        JSONObject stateJson = new JSONObject(ExperimentState.toJsonString(state));
        // the timestamps are written last
        assertEquals(1, stateJson.length());
        assertEquals(new JSONObject(state.getTimestamps()).toString(), stateJson.getJSONObject("").toString());
        assertNull(ExperimentState.fromJsonString(stateJson.toString(), runtime.getSdkContext()));

        ConfigSnapshot snapshot = runtime.getSnapshot();
        assertTrue(snapshot.getExperiments().containsKey(71L));
        // the saved experiments and variants are overwritten by the revision
        assertEquals(new JSONObject().put("", snapshot.getRevision()).toString(), ConfigSnapshot.toJsonString(snapshot));
        // its reader wants an object, an array and a number under the same key: it never succeeds
        assertNull(ConfigSnapshot.fromJsonString(ConfigSnapshot.toJsonString(snapshot), runtime.getSdkContext()));
    }

    /**
     * Each result is saved beside the stored configuration, and the next run's setup reads it back as far as the blank
     * keys let it: the saved texts above read back as null (the run starts without them); a state saved without
     * timestamps reads back.
     */
    @Test
    public void nextRunReadsBackTheSavedStateAndSnapshot() throws Exception {
        AppInstance first = startWithTree();
        File stateFile = RuntimeEnvironment.getApplication().getFileStreamPath(AppInstance.STATE_FILE);
        File snapshotFile = RuntimeEnvironment.getApplication().getFileStreamPath(AppInstance.SNAPSHOT_FILE);
        // The saved files hold exactly the toJsonString text of each result.
        assertEquals(ExperimentState.toJsonString(first.getState()), new String(Files.readAllBytes(stateFile.toPath()), "UTF-8"));
        assertEquals(ConfigSnapshot.toJsonString(first.getSnapshot()), new String(Files.readAllBytes(snapshotFile.toPath()), "UTF-8"));

        // without a stored configuration the next run evaluates nothing: it has only what it read back
        RuntimeEnvironment.getApplication().getFileStreamPath("apptimize-config").delete();
        AppInstance second = Setups.start();
        assertNull(second.getState());
        assertNull(second.getSnapshot());

        // The timestamp-free form written by hand is read back, and its token is the text of the
        // empty object.
        Files.write(stateFile.toPath(), "{\"\":{}}".getBytes("UTF-8"));
        assertEquals("{}", Setups.start().getState().getToken());
    }

    /**
     * A state without timestamps is written as {"": {}}; reading it back gives a state, but every field comes
     * from that empty object: no tree, no ids, and the token is the text "{}".
     */
    @Test
    public void stateWithoutTimestampsComesBackEmpty() throws Exception {
        AppInstance runtime = startWithTree();
        ExperimentState state = runtime.getState();
        // The same fields except an empty timestamp map, so the last field written is an empty
        // object.
        ExperimentState bare = new ExperimentState(state.getRoot(), state.getVariants(), state.getExtraVariants(),
                Collections.<String, Long>emptyMap(), state.getActiveIds(), state.getInactiveIds(), state.getLabels(),
                state.getExperiments(), state.getToken(), true);
        assertEquals("{\"\":{}}", ExperimentState.toJsonString(bare));

        ExperimentState back = ExperimentState.fromJsonString(ExperimentState.toJsonString(bare), runtime.getSdkContext());
        assertNotNull(back);
        assertNotNull(state.getRootNode());
        assertNull(back.getRootNode());
        assertTrue(back.getActiveIds().isEmpty());
        assertTrue(back.getVariants().isEmpty());
        assertEquals("{}", back.getToken());
        // Passed as true above but read back false: the flag is not restored either.
        assertFalse(back.isEnabled());
    }
}
