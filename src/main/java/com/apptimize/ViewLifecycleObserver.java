package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewLifecycleObserver implements ViewLifecycleCallbacks {
    final EventStore2 outer;

    private ViewLifecycleObserver(final EventStore2 outer) {
        this.outer = outer;
    }

    @Override
    public void onObjectDetached(final Object handle) {
    }

    @Override
    public void onObjectRemoved(final Object handle) {
        EventStore2.removeHandle(this.outer, handle);
    }

    @Override
    public void onActivityVisible(final Object handle, final Activity activity) {
        EventStore2.handleVisibility(this.outer, handle, activity);
    }

    @Override
    public void onObjectAttached(final Object handle) {
        EventStore2.registerEngagement(this.outer, handle);
    }

    @Override
    public void onViewVisible(final Object handle, final View view) {
        if (view != null) {
            EngagementSync sync = this.outer.bridge.getEngagementSync();
            EventStore2.engage(this.outer, handle, view, sync.lookup(handle));
        }
    }

    ViewLifecycleObserver(final EventStore2 outer, final InternalMarker marker) {
        this(outer);
    }
}
