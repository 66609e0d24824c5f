package com.apptimize;

/**
 * Routes every visit to the single {@link #visitNode} method.
 */
public abstract class BaseNodeVisitor implements EventFilter {

    abstract public boolean visitNode(Message2 node);

    @Override
    public boolean visitActionEvent(final ActionEvent item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitActionFilter(final ActionFilter item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitClickEvent(final ClickEvent item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitNetworkEvent(final NetworkEvent item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitConfigEntity(final ConfigEntity item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitCrashEvent(final CrashEvent item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitExperimentFilter(final ExperimentFilter item) {
        return visitNode((Message2) item);
    }

    @Override
    public boolean visitPerformanceEvent(final PerformanceEvent item) {
        return visitNode((Message2) item);
    }

}
