package com.apptimize;

import android.app.Activity;

/**
 * Posted with {@link Activity#runOnUiThread(Runnable)}: drains the actions queued for the activity.
 */
class DrainRunnable implements Runnable {
    final ActivityDispatcher dispatcher;
    final Activity activity;

    DrainRunnable(ActivityDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Already on the UI thread here; the dispatcher drains this activity's queue.
        ActivityDispatcher.drain(dispatcher, activity);
    }
}
