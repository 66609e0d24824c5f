package com.apptimize;

/**
 * When the session container is refreshed and holds an action event, the view trees are scanned again.
 */
class HolderListener implements Holder.ContainerCallback {
    final EventStore2 store;

    HolderListener(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onInit() {
        // Refreshes without an action event don't trigger a rescan.
        if (store.sink.getCurrent() != null) {
            store.scheduleRescan(false);
        }
    }

    @Override
    public void onException(Exception e) {
        // valueOf turns a null message into "null".
        ApptimizeLog.warningThrowable(EventStore2.logTag, String.valueOf(e.getMessage()), e);
    }
}
