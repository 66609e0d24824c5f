package com.apptimize;

/**
 * The walker of the main evaluation: it walks every kind of node of the tree and buckets the user
 * (scope = the app key, key = the evaluation's id, the same pair ExperimentEvaluator uses) at each
 * bucketing node, so that ExperimentVariantFilter can tell which allocations the user falls in.
 */
class AppKeyFilter extends Bucketer {

    AppKeyFilter(String appKey, String trigger, EventFilter root) {
        super(root, appKey, trigger);
    }

    @Override
    public boolean accepts(TreeBranch event) {
        return true;
    }

    @Override
    public boolean acceptsExperiment(ExperimentFilter experiment) {
        return true;
    }

    @Override
    public boolean acceptsScreen(PerformanceEvent event) {
        return true;
    }

    @Override
    public boolean acceptsSession(ClickEvent event) {
        return true;
    }

    @Override
    public boolean acceptsUser(NetworkEvent experiment) {
        return true;
    }
}
