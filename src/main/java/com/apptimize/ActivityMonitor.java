package com.apptimize;

import android.app.Activity;

/**
 * Keeps the session's screen name on the current activity: each resumed activity (and the current one when
 * the monitor starts) is handed over on its UI thread.
 */
public class ActivityMonitor {
    private final ActivityDispatcher dispatcher;
    private final Holder session;

    public ActivityMonitor(ActivityDispatcher dispatcher, Holder session) {
        this.dispatcher = dispatcher;
        this.session = session;
    }

    /** Starts following the activities of the notifier. */
    public void start(LifecycleNotifier notifier) {
        notifier.addListener(new MonitorListener(this));
        // Without this, an activity resumed before start would have no screen name until the next
        // resume.
        dispatcher.dispatch(new ActivityDisplayAction(this));
    }

    ActivityDispatcher getDispatcher() {
        return dispatcher;
    }

    void handleActivity(Activity activity) {
        // A null activity leaves the screen name as it was.
        if (activity == null) {
            return;
        }
        // The full class name keeps activities with the same simple name in different packages
        // apart.
        session.setScreenName(activity.getClass().getName());
    }
}
