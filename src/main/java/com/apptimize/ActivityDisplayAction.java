/*
 * Passes each activity it receives to handleActivity on the ActivityMonitor given at construction.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDisplayAction extends ActivityAction {
    final ActivityMonitor owner;
    ActivityDisplayAction(ActivityMonitor monitor) { this.owner = monitor; }

    @Override
    public void onActivity(Activity activity) {
        owner.handleActivity(activity);
    }
}
