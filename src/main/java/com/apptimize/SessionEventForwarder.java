/*
 * Adapts EventCallback2 notifications to one EventStore2 fixed at construction. Events, user,
 * record, flush and completion callbacks ignore their JSON and only call flushViews. A payload is
 * dispatched as a WysiwygAction, a config is queued as a ScheduledTask, and results go to the
 * store's image loader.
 */
package com.apptimize;

import org.json.JSONObject;

class SessionEventForwarder implements EventCallback2 {
    
    final EventStore2 store;

    SessionEventForwarder(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onEventsReceived(JSONObject object) {
        store.flushViews();
    }

    @Override
    public void onUserReceived(JSONObject object) {
        store.flushViews();
    }

    @Override
    public void onFlush() {
        store.flushViews();
    }

    @Override
    public void onPayloadReceived(final JSONObject payload) {
        store.dispatcher.dispatch(new WysiwygAction(this, payload));
    }

    @Override
    public void onRecordReceived(final JSONObject record) {
        store.flushViews();
    }

    @Override
    public void onConfigReceived(final JSONObject config) {
        store.dispatcher.queueTask(new ScheduledTask(this, config));
    }

    @Override
    public void onResultReceived(JSONObject results) {
        store.imageLoader.handleJsonResponse(results);
    }

    @Override
    public void onComplete() {
        store.flushViews();
    }
}
