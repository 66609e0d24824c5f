package com.apptimize;

import java.util.List;

/**
 * Once the images of a visual config are loaded, builds the config's path index (the next version after
 * the one the config was based on) and applies it to every view tree, on the UI thread.
 */
class ExperimentCallback implements LoadCallback {
    final EventStore2 store;
    final Integer version;
    final List<ExperimentItem> experiments;

    ExperimentCallback(EventStore2 store, Integer version, List<ExperimentItem> experiments) {
        this.store = store;
        this.version = version;
        this.experiments = experiments;
    }

    @Override
    public void onSuccess() {
        store.dispatcher.runLater(new CallCounter() {
            @Override
            public void run() {
                // A null version starts at 1; a config based on version 4 gives an index at
                // version 5.
                PathIndex index = PathIndex.create(version == null ? 1 : version + 1);
                for (ExperimentItem item : experiments) {
                    index.add(item.getPath(), item.getElements(), item.getActions());
                }
                // The index is applied only after every item has been added.
                store.applyPaths(index);
            }
        });
    }

    @Override
    public void onFailure() {
        // applyPaths is not called, so the view trees keep the paths they already had.
        ApptimizeLog.warning(EventStore2.logTag, "visual config not applied: its images did not load");
    }
}
