package com.apptimize;

import org.json.JSONObject;

class SessionEventForwarder implements EventCallback2 {
    
    final EventStore2 store;

    private SessionEventForwarder(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onEventsReceived(JSONObject object) {
        store.session.handleEvents(object);
    }

    @Override
    public void onUserReceived(JSONObject object) {
        store.session.handleUser();
    }

    @Override
    public void onFlush() {
        store.session.handleFlush();
    }

    @Override
    public void onPayloadReceived(final JSONObject payload) {
        store.worker.execute(new WysiwygAction(this, payload));
    }

    @Override
    public void onRecordReceived(final JSONObject record) {
        store.persist();
    }

    @Override
    public void onConfigReceived(final JSONObject config) {
        store.worker.schedule(new ScheduledTask(this, config));
    }

    @Override
    public void onResultReceived(JSONObject results) {
        store.results.update(results);
    }

    @Override
    public void onComplete() {
        store.persist();
        store.session.handleComplete();
    }
}
