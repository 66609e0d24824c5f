/*
 * Runs a CallCounter for each activity, bracketing the run with begin and end on the current
 * ErrorReporter tracker when one is set.
 */
package com.apptimize;

import android.app.Activity;

class RunnableAction extends ActivityAction {
    final CallCounter runnable;
    final ActivityDispatcher dispatcher;

    RunnableAction(ActivityDispatcher dispatcher, CallCounter runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (ErrorReporter.currentTracker != null) {
                ErrorReporter.currentTracker.begin(runnable);
            }
            runnable.run();
        } finally {
            if (ErrorReporter.currentTracker != null) {
                ErrorReporter.currentTracker.end();
            }
        }
    }
}
