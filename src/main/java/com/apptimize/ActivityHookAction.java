/*
 * Applies the HookCallback given at construction to each activity it receives.
 */
package com.apptimize;

import android.app.Activity;

class ActivityHookAction extends ActivityAction {
    final HookCallback callback;
    ActivityHookAction(HookCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivity(Activity activity) {
        callback.applyTo(activity);
    }
}
