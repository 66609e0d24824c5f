/*
 * Accepts every event it receives and records each one into a shared ExperimentTree or
 * ParameterBuilder. Crash events let the VariantRef add itself to the tree's entries. Exposure
 * events index the experiment by id and append it to the experiment and node lists. Lifecycle
 * events add the filter's entry, network events apply their parameters, and screen events add the
 * branch as a node. Every method returns true, and both collaborators come from the constructor
 * and are changed in place.
 */
package com.apptimize;

class EventCollector extends AcceptAllFilter2 {
    final ParameterBuilder sdkParametersBuilder;
    final ExperimentTree tree;

    EventCollector(ExperimentTree experimentTree, ParameterBuilder parameterBuilder) {
        this.tree = experimentTree;
        this.sdkParametersBuilder = parameterBuilder;
    }

    @Override
    public boolean acceptCrashEvent(VariantRef variantRef) {
        variantRef.collectInto(this.tree.entries);
        return true;
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData experimentData) {
        this.tree.experimentsById.put(experimentData.getId(), experimentData);
        this.tree.experiments.add(experimentData);
        this.tree.nodes.add(experimentData);
        return true;
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter experimentFilter) {
        this.tree.entries.add(experimentFilter.getEntry());
        return true;
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent networkEvent) {
        this.sdkParametersBuilder.apply(networkEvent.getParameters());
        return true;
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch treeBranch) {
        this.tree.nodes.add(treeBranch);
        return true;
    }
}
