package com.apptimize;

/**
 * The walker of the main evaluation: it walks every node of the tree (it overrides no pass-over hook) and
 * buckets the user (scope = the app key, key = the evaluation's id, the same pair ExperimentEvaluator uses)
 * at each bucketing node, so that ExperimentVariantFilter can tell which allocations the user falls in.
 */
class AppKeyFilter extends Bucketer {

    AppKeyFilter(String appKey, String trigger, EventFilter root) {
        // The arguments go to Bucketer in the order root, app key, trigger.
        super(root, appKey, trigger);
    }
}
