/*
 * Forwards view and activity lifecycle callbacks to an event store. Attaching an object fires its
 * triggers, removing it clears them, and activity visibility is cached. A visible non-null view is
 * reported together with the engagement data looked up for its handle, and detaching does nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewLifecycleObserver implements ViewLifecycleCallbacks {
    final EventStore2 store;

    ViewLifecycleObserver(final EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onObjectDetached(final Object handle) {
    }

    @Override
    public void onObjectRemoved(final Object handle) {
        this.store.clearObjectTriggers(handle);
    }

    @Override
    public void onActivityVisible(final Object handle, final Activity activity) {
        this.store.cacheVisibility(handle, activity);
    }

    @Override
    public void onObjectAttached(final Object handle) {
        this.store.fireObjectTriggers(handle);
    }

    @Override
    public void onViewVisible(final Object handle, final View view) {
        if (view != null) {
            EngagementSync sync = this.store.bridge.getEngagementSync();
            this.store.onObjectChanged(handle, view, sync.lookup(handle));
        }
    }
}
