package com.apptimize;

import android.app.Activity;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live-session side of the view-tree store: while the dashboard session is connected it sends the
 * current page (the identifier of the WYSIWYG page being edited and the view trees of the current
 * activity) each time it may have changed, and asks the dashboard for the images only it has.
 */
class PageTracker implements ImageRequestHandler {
    static final String TAG = PageTracker.class.getSimpleName();
    static final String KEY_TYPE = "type";
    static final String TYPE_PAGE = "page";
    static final String TYPE_IMAGE_REQUEST = "imageRequest";
    static final String KEY_IDENTIFIER = "identifier";
    static final String KEY_VIEWS = "views";
    static final String KEY_TIME = "time";
    static final String KEY_URI = "uri";

    final EventStore2 store;
    private final ApptimizeSessionReporter reporter;
    private final ParseContext environment;
    private final ActivityDispatcher dispatcher;
    /**
     * Volatile because it is set from the WYSIWYG payload on one thread and read by sendPage on
     * the UI thread.
     */
    private volatile String identifier;

    PageTracker(EventStore2 store, ApptimizeSessionReporter reporter, ParseContext environment, ActivityDispatcher dispatcher) {
        this.store = store;
        this.reporter = reporter;
        this.environment = environment;
        this.dispatcher = dispatcher;
    }

    /** The page being edited in the dashboard (from the WYSIWYG payload). */
    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    boolean isConnected() {
        // A null reporter counts as disconnected, so every send path stops here without a
        // reporter.
        return reporter != null && reporter.isReady();
    }

    /** Sends the current page to the dashboard, on the current activity's UI thread. */
    void refresh() {
        // Checked before dispatching so no action is queued while disconnected; sendPage checks
        // again because the session can drop before the action runs.
        if (!isConnected()) {
            return;
        }
        dispatcher.dispatch(new PageAction(this));
    }

    /** A config sent without an activity: it applies to the current activity, once there is one. */
    void applyConfig(final JSONObject config) {
        // Not gated on the connection: a config still reaches the current activity without a live
        // session.
        dispatcher.dispatch(new ConfigAction(store, config));
    }

    void sendPage(Activity activity) {
        if (activity == null || !isConnected()) {
            return;
        }
        try {
            JSONObject page = new JSONObject();
            page.put(KEY_TYPE, TYPE_PAGE);
            // With org.json, putting a null value removes the key, so a page without an identifier
            // has no identifier field.
            page.put(KEY_IDENTIFIER, identifier);
            // The time is left out when there is no environment or clock.
            if (environment != null && environment.getClock() != null) {
                page.put(KEY_TIME, environment.getClock().currentTime());
            }
            page.put(KEY_VIEWS, store.collectViewsJson(activity));
            reporter.send(page);
        } catch (JSONException e) {
            ApptimizeLog.warningThrowable(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean isAvailable() {
        return isConnected();
    }

    @Override
    public void requestImage(URI uri) {
        try {
            JSONObject request = new JSONObject();
            request.put(KEY_TYPE, TYPE_IMAGE_REQUEST);
            // The uri must not be null, since toString is called on it.
            request.put(KEY_URI, uri.toString());
            reporter.send(request);
        } catch (JSONException e) {
            ApptimizeLog.warningThrowable(TAG, e.getMessage(), e);
        }
    }

    /**
     * Carries only the tracker, so the identifier is read when the action runs, not when it is
     * dispatched.
     */
    static class PageAction extends ActivityAction {
        final PageTracker tracker;

        PageAction(PageTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void onActivity(Activity activity) {
            tracker.sendPage(activity);
        }
    }

    static class ConfigAction extends ActivityAction {
        final EventStore2 store;
        final JSONObject config;

        ConfigAction(EventStore2 store, JSONObject config) {
            this.store = store;
            this.config = config;
        }

        @Override
        public void onActivity(Activity activity) {
            // When the action runs without an activity, the config is not applied.
            if (activity != null) {
                store.applyActivityConfig(activity, config);
            }
        }
    }
}
