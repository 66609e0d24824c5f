package com.apptimize;

import android.app.Activity;

class ActivityHookAction extends ActivityAction {
    final HookCallback outer;
    ActivityHookAction(HookCallback callback) {
        this.outer = callback;
    }

    @Override
    public void onActivity(Activity activity) {
        outer.applyTo(activity);
    }
}
