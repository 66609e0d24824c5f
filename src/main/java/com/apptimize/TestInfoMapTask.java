package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lists the tests the user is enrolled in by the runtime's latest result (test name to its info); null
 * while there is no result.
 */
final class TestInfoMapTask extends CallCounter {
    final TestInfoMapReader reader;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoMapTask(TestInfoMapReader reader, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentState state = Apptimize.runtime.getState();
        if (state == null) {
            // With no result, the reference is left as it was (null unless set before), which
            // tells the caller there is nothing.
            return;
        }
        Map<String, ApptimizeTestInfo> tests = new HashMap<String, ApptimizeTestInfo>();
        for (ExperimentData experiment : state.selectByIds(state.getActiveIds())) {
            // Keyed by test name: if two active experiments share a name, only the later one is
            // kept.
            tests.put(experiment.getName(), new ApptimizeTestInfo(experiment.getName(), experiment.getExperimentId(),
                    experiment.getVariantId(), experiment.getKey()));
        }
        result.set(tests);
    }
}
