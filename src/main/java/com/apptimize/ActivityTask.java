package com.apptimize;

import android.app.Activity;

/**
 * Runs one queued action against the activity it was drained for.
 */
class ActivityTask extends CallCounter {
    final ActivityAction action;
    final Activity activity;

    /**
     * The dispatcher is not kept; the task holds only the action and its activity.
     */
    ActivityTask(ActivityDispatcher dispatcher, ActivityAction action, Activity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        action.onActivity(activity);
    }

    @Override
    public String getName() {
        return action.getName();
    }
}
