/*
 * Drives the setup's real engine through the ConfigFetcher taken from the polling timer.
 * evaluate() hands the fetcher a tree and blocks until the runtime publishes a new
 * ExperimentState. Trees come either from single-quoted JSON or from constructors, and helpers
 * compute the user's bucket so that ranges can be placed around it. The tests check enrolment,
 * bucketing, targeting and forced variants, and the unenrolment reasons that diffAndNotify reports
 * to the Recorder.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The setup's engine (fed through the setup's ConfigFetcher, as a fetched configuration is) walks the
 * tree, buckets, applies targeting and force conditions, and its results notify enrolments.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
    private AppInstance app;
    private ConfigFetcher fetcher;

    /** Records enrolments as "+id" and unenrolments as "-id REASON". */
    private static class Recorder implements EnrollmentListener {
        /**
         * A set, so the order of notifications does not matter and a repeated event counts once.
         */
        final Set<String> events = new HashSet<String>();

        @Override
        public void onEnroll(ConfigEntity experiment) {
            events.add("+" + experiment.getId());
        }

        @Override
        public void onUnenroll(ConfigEntity experiment, Apptimize.UnenrollmentReason reason) {
            // The reason is written by its enum name, e.g. "-71 EXPERIMENT_STOPPED".
            events.add("-" + experiment.getId() + " " + reason);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Setups.start();
        // the setup's fetcher is the refresh task of the runtime's polling timer
        Field task = PollingTimer.class.getDeclaredField("task");
        task.setAccessible(true);
        // The field is private, so it is read by reflection from this runtime's own timer.
        fetcher = (ConfigFetcher) task.get(app.getSdkContext().getPollingTimer());
    }

    /** Hands the tree to the engine as a fetched one (STORE) and waits for the runtime's new result. */
    private ExperimentState evaluate(ExperimentTree tree) throws Exception {
        // The wait below compares object identity, so it ends only once the engine installs a
        // different state object than this one.
        final ExperimentState before = app.getState();
        fetcher.evaluate(RequestType.STORE, tree);
        Setups.until(() -> app.getState() != before);
        return app.getState();
    }

    private ExperimentTree parse(String json) throws Exception {
        // Apostrophes become double quotes, so no value in the test JSON may contain an
        // apostrophe.
        return ExperimentTree.fromJson(new JSONObject(json.replace('\'', '"')), app.getSdkContext());
    }

    private static String variant(long id, long experiment, String label) {
        // variant(71, 7, null) gives
        // {"kind":"variant","id":71,"experimentId":7,"name":"t7","key":"t7"}; a label adds
        // "label".
        return "{'kind':'variant','id':" + id + ",'experimentId':" + experiment + ",'name':'t" + experiment + "','key':'t"
                + experiment + "'" + (label == null ? "" : ",'label':'" + label + "'") + "}";
    }

    private static ExperimentData variant(long id, List<Condition> any, List<Condition> all) {
        // The experiment id is id / 10 by integer division: 11→1, 21→2, 51→5.
        return new ExperimentData(id, id / 10, "t", "t", null, null, any, all);
    }

    private static NetworkEvent allocation(int start, int end, List<Condition> all, Message2... variants) throws Exception {
        // The bucket ranges are parsed from "[[start,end]]". allocation(b+1, b+1, …) is an empty
        // half-open range that holds no bucket.
        return new NetworkEvent(RecordList.fromJson(new JSONArray("[[" + start + "," + end + "]]")),
                Arrays.asList(variants), null, null, null, all);
    }

    private int bucket(String seed, int size) {
        // b only lines up with the engine's bucketing if "test-app-key" is the key the setup runs
        // with.
        return new ClickEvent(seed, size, null).getBucket("test-app-key", app.getClientId());
    }

    @Test
    public void evaluationEnrollsAndNotifies() throws Exception {
        ExperimentState state = evaluate(parse("{'version':1,'children':[{'kind':'seed','seed':'s','size':1,'children':["
                + "{'kind':'allocation','ranges':[[0,1]],'items':[{'kind':'variant','id':71,'experimentId':7,'name':'t7',"
                + "'key':'t7','items':[{'kind':'value','key':'int:count','value':5}]}]}]}]}"));
        assertEquals(Collections.singleton(71L), state.getActiveIds());
        assertEquals(5, state.getVariants().get("int:count").getValue());
        assertEquals(app.getClientId(), state.getToken());
        Recorder recorder = new Recorder();
        // With no earlier state, every active variant is reported as an enrolment.
        ExperimentState.diffAndNotify(null, state, recorder);
        assertEquals(Collections.singleton("+71"), recorder.events);
        // the stored tree is evaluated again at the next start (REAPPLY), before any fetch
        final AppInstance next = Setups.start();
        Setups.until(() -> next.getState() != null);
        assertEquals(Collections.singleton(71L), next.getState().getActiveIds());
    }

    @Test
    public void userIsBucketedByAppKeyAndClientIdIntoHalfOpenRanges() throws Exception {
        int b = bucket("s", 100);
        // For example, b=42 gives [[42,43]] for variant 1 and [[0,42],[43,100]] for variant 2, so
        // together the two allocations cover all 100 buckets exactly once.
        String json = "{'version':1,'children':[{'kind':'seed','seed':'s','size':100,'children':["
                + "{'kind':'allocation','ranges':[[" + b + "," + (b + 1) + "]],'items':[" + variant(1, 1, null) + "]},"
                + "{'kind':'allocation','ranges':[[0," + b + "],[" + (b + 1) + ",100]],'items':[" + variant(2, 2, null) + "]}]}]}";
        assertEquals(Collections.singleton(1L), evaluate(parse(json)).getActiveIds());
        // another user (the client id is the device id): the allocation of that user's bucket
        Field deviceId = AppInstance.class.getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        // Set before bucket() is called again, so that other is computed for the new user.
        deviceId.set(app, "another-user");
        int other = bucket("s", 100);
        // If the new user hashes to the same bucket b, variant 1 is still the expected one.
        assertEquals(Collections.singleton(other == b ? 1L : 2L), evaluate(parse(json)).getActiveIds());
    }

    @Test
    public void targetingExcludesAndAnyConditionsForceIn() throws Exception {
        // KEY_MISSING gives a Boolean whatever the key, so IS_DETERMINED makes yes TRUE; no is
        // therefore FALSE, and unknown() is undetermined.
        Condition yes = ConditionTest.cond(Operator.IS_DETERMINED, null, Collections.singletonList(
                ConditionTest.cond(Operator.KEY_MISSING, null, "x")));
        Condition no = ConditionTest.cond(Operator.NOT, null, Collections.singletonList(yes));
        Condition undetermined = ConditionTest.unknown();
        List<Condition> u = Collections.singletonList(undetermined);
        int b = bucket("s", 100);
        ExperimentEntry open = ExperimentEntry.fromJson(new JSONObject("{\"n\":1}"));
        ExperimentEntry targeted = ExperimentEntry.fromJson(new JSONObject("{\"n\":2}"));
        ExperimentEntry forced = ExperimentEntry.fromJson(new JSONObject("{\"n\":3}"));
        // Each ExperimentFilter takes (entry, any, all, …). "forced" has a matching any-condition
        // and a failing all-condition, and it is still collected.
        ExperimentTree tree = new ExperimentTree(1, null, Arrays.asList(new ExperimentFilter(open, null, null, null),
                new ExperimentFilter(targeted, null, u, null),
                new ExperimentFilter(forced, Collections.singletonList(yes), Collections.singletonList(no), null)),
                null, null, Collections.<Message2>singletonList(new ClickEvent("s", 100, Arrays.<Message2>asList(
                        allocation(b, b + 1, null, variant(11, null, u), variant(21, u, null)),
                        allocation(b + 1, b + 1, null, variant(31, Collections.singletonList(yes), null), variant(41, null, null)),
                        allocation(b, b + 1, Collections.singletonList(no), variant(51, null, null))))));
        // 11 is excluded by its undetermined all-condition, 21 stays in its bucket, 31 is forced
        // in despite its empty range, 41 is not, and 51 falls under an allocation targeting that
        // fails.
        ExperimentState state = evaluate(tree);
        // an undetermined all-condition excludes, an undetermined any-condition does not force; a matching
        // any-condition forces a variant in outside its bucket; a failing allocation targeting excludes below it
        assertEquals(new HashSet<Long>(Arrays.asList(21L, 31L)), state.getActiveIds());
        // result filters of the tree: the same rules decide which entries are collected
        assertTrue(state.getExperiments().contains(open));
        assertFalse(state.getExperiments().contains(targeted));
        assertTrue(state.getExperiments().contains(forced));
    }

    @Test
    public void unenrollReasons() throws Exception {
        ExperimentState first = evaluate(parse("{'version':1,'children':[{'kind':'seed','seed':'s','size':1,'children':["
                + "{'kind':'allocation','ranges':[[0,1]],'items':[" + variant(71, 7, null) + "," + variant(81, 8, null) + ","
                + variant(91, 9, "w9") + "," + variant(101, 10, null) + "," + variant(111, 11, null) + "]}]}]}"));
        // 71 disappears; 81 and 101 move to an allocation with no ranges; 101 is replaced in
        // experiment 10 by 102; 91 gains a branch with its label; 111 is unchanged, so it raises
        // no event.
        ExperimentState second = evaluate(parse("{'version':2,'children':[{'kind':'seed','seed':'s','size':1,'children':["
                + "{'kind':'allocation','ranges':[[0,1]],'items':[" + variant(91, 9, "w9") + "," + variant(102, 10, null) + ","
                + variant(111, 11, null) + "]},"
                + "{'kind':'allocation','items':[" + variant(81, 8, null) + "," + variant(101, 10, null) + "]}]},"
                + "{'kind':'branch','id':9,'label':'w9','variants':[{'kind':'value','key':'string:title','value':'x'}]}]}"));
        // The branch's value item for experiment 9 surfaces among the extra variants rather than
        // the regular ones.
        assertEquals("x", second.getExtraVariants().get("string:title").getValue());
        Recorder recorder = new Recorder();
        ExperimentState.diffAndNotify(first, second, recorder);
        assertEquals(new HashSet<String>(Arrays.asList("-71 EXPERIMENT_STOPPED", "-81 OTHER", "-91 EXPERIMENT_WINNER_SELECTED",
                "-101 VARIANT_CHANGED", "+102")), recorder.events);
    }
}
