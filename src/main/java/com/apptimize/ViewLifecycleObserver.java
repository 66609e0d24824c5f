package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewLifecycleObserver implements ViewLifecycleCallbacks {
    final EventStore2 outer;

    ViewLifecycleObserver(final EventStore2 outer) {
        this.outer = outer;
    }

    @Override
    public void onObjectDetached(final Object handle) {
    }

    @Override
    public void onObjectRemoved(final Object handle) {
        this.outer.clearObjectTriggers(handle);
    }

    @Override
    public void onActivityVisible(final Object handle, final Activity activity) {
        this.outer.cacheVisibility(handle, activity);
    }

    @Override
    public void onObjectAttached(final Object handle) {
        this.outer.fireObjectTriggers(handle);
    }

    @Override
    public void onViewVisible(final Object handle, final View view) {
        if (view != null) {
            EngagementSync sync = this.outer.bridge.getEngagementSync();
            this.outer.onObjectChanged(handle, view, sync.lookup(handle));
        }
    }
}
