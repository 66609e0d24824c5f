/*
 * Adapts the EventFilter callbacks to a single abstract visitNode method, so a subclass handles
 * every event kind in one place and tells them apart by the node's class. Each accept method
 * passes its item on unchanged and returns visitNode's boolean as its own result.
 */
package com.apptimize;

/**
 * Routes every visit to the single {@link #visitNode} method.
 */
public abstract class BaseNodeVisitor implements EventFilter {

    /**
     * The value returned here becomes the result of whichever accept method was called, so what
     * true and false mean is set by the subclass and the code walking the nodes.
     */
    abstract public boolean visitNode(Message2 node);

    @Override
    public boolean acceptActionEvent(final ActionEvent item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptScreenEvent(final TreeBranch item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptClickEvent(final ClickEvent item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptNetworkEvent(final NetworkEvent item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptExposureEvent(final ExperimentData item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptCrashEvent(final VariantRef item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptLifecycleEvent(final ExperimentFilter item) {
        return visitNode(item);
    }

    @Override
    public boolean acceptPerformanceEvent(final PerformanceEvent item) {
        return visitNode(item);
    }

}
