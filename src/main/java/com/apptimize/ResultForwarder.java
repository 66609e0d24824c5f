package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands each new evaluation result of the engine on: the enrolments and unenrolments it brings
 * ({@link ExperimentState#diffAndNotify}) go to the analytics libraries found by reflection (the
 * {@link BridgeApi}s that are available), and the visual changes of its tree go to the view-tree store.
 */
class ResultForwarder implements Listener, EnrollmentListener {
    private final EventStore2 store;
    private final List<BridgeApi> bridges = new ArrayList<BridgeApi>();
    private ExperimentState previous;

    /**
     * Bridges are filtered once, here; one that becomes available later is never used.
     */
    ResultForwarder(EventStore2 store, BridgeApi... candidates) {
        this.store = store;
        for (BridgeApi bridge : candidates) {
            if (bridge.isAvailable()) {
                bridges.add(bridge);
            }
        }
    }

    @Override
    public void onResult(int serial, ConfigSnapshot snapshot, ExperimentState state, Map<Integer, Integer> participantCounts) {
        // A null state leaves previous as it was, so the next diff compares against the last real
        // state.
        if (state == null) {
            return;
        }
        // The diff runs before previous is replaced; on the first result previous is null.
        ExperimentState.diffAndNotify(previous, state, this);
        previous = state;
        ExperimentTree tree = state.getRootNode();
        if (tree != null) {
            store.applyExperiments(tree.getRecords());
        }
    }

    @Override
    public void onEnroll(ConfigEntity experiment) {
        for (BridgeApi bridge : bridges) {
            // Enrolment sends the key as the only tag; unenrolment adds the reason name as a
            // second tag.
            bridge.sendWithTags(experiment.getName(), new String[] {experiment.getKey()});
        }
    }

    @Override
    public void onUnenroll(ConfigEntity experiment, Apptimize.UnenrollmentReason reason) {
        for (BridgeApi bridge : bridges) {
            bridge.sendWithTags(experiment.getName(), new String[] {experiment.getKey(), reason.name()});
        }
    }
}
