/*
 * An EventFilter that rejects nothing: each of its eight accept methods returns true for any
 * argument, null included, so action, screen, click, network, exposure, crash, lifecycle and
 * performance events all pass. None of the methods reads or changes any state.
 */
package com.apptimize;

public class AcceptAllFilter2 implements EventFilter {
    public static int counter;

    @Override
    public boolean acceptActionEvent(ActionEvent event) {
        return true;
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch event) {
        return true;
    }

    @Override
    public boolean acceptClickEvent(ClickEvent event) {
        return true;
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent event) {
        return true;
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData event) {
        return true;
    }

    @Override
    public boolean acceptCrashEvent(VariantRef event) {
        return true;
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter event) {
        return true;
    }

    @Override
    public boolean acceptPerformanceEvent(PerformanceEvent event) {
        return true;
    }
}
