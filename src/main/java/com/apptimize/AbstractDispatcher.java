/*
 * Funnels the events of EventFilter into the single abstract handle method, so a subclass
 * implements one method instead of eight. Each accept method passes its argument to handle
 * unchanged and then returns true, so nothing is declined at this level and any filtering has to
 * happen inside handle.
 */
package com.apptimize;

public abstract class AbstractDispatcher implements EventFilter {

    public abstract void handle(Message2 event);


    @Override
    public boolean acceptActionEvent(ActionEvent event) {
        // Each of these event types compiles as an argument to handle, so each is a kind of
        // Message2.
        handle(event);
        return true;
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch event) {
        handle(event);
        return true;
    }

    @Override
    public boolean acceptClickEvent(ClickEvent event) {
        handle(event);
        return true;
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent event) {
        handle(event);
        return true;
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData event) {
        handle(event);
        return true;
    }

    @Override
    public boolean acceptCrashEvent(VariantRef event) {
        handle(event);
        return true;
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter event) {
        handle(event);
        return true;
    }

    @Override
    public boolean acceptPerformanceEvent(PerformanceEvent event) {
        handle(event);
        return true;
    }
}
