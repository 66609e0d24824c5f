package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities for the view-tree store: a resumed activity becomes the current one (its
 * queued actions run and its view tree is attached), a paused one stops being current, a stopped one
 * loses its triggers.
 */
class ActivityListener implements Application.ActivityLifecycleCallbacks {
    final EventStore2 store;

    ActivityListener(EventStore2 store) {
        this.store = store;
    }

    /**
     * Only resume, pause and stop reach the store; the other callbacks do nothing.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        store.onActivityAttached(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        store.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Triggers are dropped on stop, not on pause, so a paused activity that is still visible
        // keeps them.
        store.clearActivityTriggers(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
