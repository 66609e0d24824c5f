package com.apptimize;

import android.app.Activity;

/**
 * Keeps the session's screen name on the current activity: each resumed activity (and the current one when
 * the monitor starts) is handed over on its UI thread.
 */
public class ActivityMonitor {
    private final ActivityDispatcher dispatcher;
    private final Holder session;
    final MonitorListener listener;

    public ActivityMonitor(ActivityDispatcher dispatcher, Holder session) {
        this.dispatcher = dispatcher;
        this.session = session;
        this.listener = new MonitorListener(this);
    }

    /** Starts following the activities of the notifier. */
    public void start(LifecycleNotifier notifier) {
        notifier.addListener(listener);
        dispatcher.dispatch(new ActivityDisplayAction(this));
    }

    ActivityDispatcher getDispatcher() {
        return dispatcher;
    }

    void handleActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        session.setScreenName(activity.getClass().getName());
    }
}
