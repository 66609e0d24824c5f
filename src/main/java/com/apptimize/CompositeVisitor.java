package com.apptimize;

/**
 * Shows each node to two visitors, first then second. The node counts as handled when either handled it.
 */
class CompositeVisitor implements EventFilter {
    private final EventFilter first;
    private final EventFilter second;

    CompositeVisitor(EventFilter first, EventFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean acceptActionEvent(ActionEvent event) {
        return first.acceptActionEvent(event) | second.acceptActionEvent(event);
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch event) {
        return first.acceptScreenEvent(event) | second.acceptScreenEvent(event);
    }

    @Override
    public boolean acceptClickEvent(ClickEvent event) {
        return first.acceptClickEvent(event) | second.acceptClickEvent(event);
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent event) {
        return first.acceptNetworkEvent(event) | second.acceptNetworkEvent(event);
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData event) {
        return first.acceptExposureEvent(event) | second.acceptExposureEvent(event);
    }

    @Override
    public boolean acceptCrashEvent(VariantRef event) {
        return first.acceptCrashEvent(event) | second.acceptCrashEvent(event);
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter event) {
        return first.acceptLifecycleEvent(event) | second.acceptLifecycleEvent(event);
    }

    @Override
    public boolean acceptPerformanceEvent(PerformanceEvent event) {
        return first.acceptPerformanceEvent(event) | second.acceptPerformanceEvent(event);
    }
}
