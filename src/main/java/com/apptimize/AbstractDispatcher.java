package com.apptimize;

public abstract class AbstractDispatcher implements EventFilter {

    public abstract void handle(Message2 event);


    @Override
    public boolean accept(ActionEvent event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(ActionFilter event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(ClickEvent event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(NetworkEvent event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(ConfigEntity event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(CrashEvent event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(ExperimentFilter event) {
        handle(event);
        return true;
    }

    @Override
    public boolean accept(PerformanceEvent event) {
        handle(event);
        return true;
    }
}
