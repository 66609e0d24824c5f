package com.apptimize;

public class AcceptAllFilter2 implements EventFilter {
    public static int counter;

    @Override
    public boolean acceptActionEvent(ActionEvent event) {
        return true;
    }

    @Override
    public boolean acceptScreenEvent(ActionFilter event) {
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
    public boolean acceptExposureEvent(ConfigEntity event) {
        return true;
    }

    @Override
    public boolean acceptCrashEvent(CrashEvent event) {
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
