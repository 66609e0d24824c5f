/*
 * Lifecycle callbacks that react only to resumes: each resume dispatches a resume action through
 * the monitor's dispatcher, and every other callback does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity listener of an {@link ActivityMonitor}: a resumed activity is handed to the monitor.
 */
class MonitorListener implements Application.ActivityLifecycleCallbacks {
    final ActivityMonitor monitor;

    MonitorListener(ActivityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The action is built from this listener, not from the activity argument, and a new one is
        // dispatched on every resume.
        monitor.getDispatcher().dispatch(new ActivityResumeAction(this));
    }

    /**
     * The remaining callbacks are required by the interface and are left empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
