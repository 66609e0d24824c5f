package com.apptimize;

import android.app.Activity;

/**
 * Hands the activity to the monitor that owns the listener.
 */
class ActivityResumeAction extends ActivityAction {
    final MonitorListener listener;
    ActivityResumeAction(MonitorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivity(Activity activity) {
        listener.monitor.handleActivity(activity);
    }
}
