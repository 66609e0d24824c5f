package com.apptimize;

import android.app.Activity;

/**
 * Hands the activity to the monitor that owns the listener.
 */
class ActivityResumeAction extends ActivityAction {
    final MonitorListener outer;
    ActivityResumeAction(MonitorListener listener) {
        outer = listener;
    }

    @Override
    public void onActivity(Activity activity) {
        outer.monitor.handleActivity(activity);
    }
}
