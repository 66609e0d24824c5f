/*
 * Combines two node visitors into one by forwarding every accept call to both of them in a fixed
 * order.
 */
package com.apptimize;

/**
 * Shows each node to two visitors, first then second. The node counts as handled when either handled it.
 */
class CompositeVisitor implements EventFilter {
    /**
     * Neither visitor may be null, because every accept method dereferences both.
     */
    private final EventFilter first;
    private final EventFilter second;

    CompositeVisitor(EventFilter first, EventFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean acceptActionEvent(ActionEvent node) {
        // The non-short-circuit | makes the second visitor always see the node. For example, if
        // first returns true and second returns false, both still run and the result is true. With
        // || the second visitor would be skipped. The same holds for every method below.
        return first.acceptActionEvent(node) | second.acceptActionEvent(node);
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch node) {
        return first.acceptScreenEvent(node) | second.acceptScreenEvent(node);
    }

    @Override
    public boolean acceptClickEvent(ClickEvent node) {
        return first.acceptClickEvent(node) | second.acceptClickEvent(node);
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent node) {
        return first.acceptNetworkEvent(node) | second.acceptNetworkEvent(node);
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData node) {
        return first.acceptExposureEvent(node) | second.acceptExposureEvent(node);
    }

    @Override
    public boolean acceptCrashEvent(VariantRef node) {
        return first.acceptCrashEvent(node) | second.acceptCrashEvent(node);
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter node) {
        return first.acceptLifecycleEvent(node) | second.acceptLifecycleEvent(node);
    }

    @Override
    public boolean acceptPerformanceEvent(PerformanceEvent node) {
        return first.acceptPerformanceEvent(node) | second.acceptPerformanceEvent(node);
    }
}
