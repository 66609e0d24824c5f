package com.apptimize;

import android.app.Activity;
import android.view.Window;

import java.util.List;

/**
 * After an activity became current: on its UI thread, builds the view tree of the activity (applying the
 * visual config to it) and attaches the layout and scroll listeners, the first time only (a tree it already
 * has just sends the page again), and fires the activity's triggers.
 */
class AttachTask extends CallCounter {
    final EventStore2 store;

    AttachTask(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void run() {
        // Passed to the dispatcher so the activity's views are touched from its UI thread.
        store.dispatcher.dispatch(new AttachAction(store));
    }

    static class AttachAction extends ActivityAction {
        final EventStore2 store;

        AttachAction(EventStore2 store) {
            this.store = store;
        }

        @Override
        public void onActivity(Activity activity) {
            // Activities the store does not track are left alone.
            if (activity == null || !store.isActivityTracked(activity)) {
                return;
            }
            Window window = activity.getWindow();
            // Without a window there is no decor view to attach listeners to.
            if (window == null) {
                return;
            }
            List<ViewNode> known = store.getAllViews();
            ViewNode node = store.getActivityView(activity);
            // The known tree decides between first attach and resume.
            if (known.contains(node)) {
                // resumed again: its tree and the listeners on its window are already there
                store.flushViews();
            } else {
                store.attachListeners(node, window.getDecorView());
            }
            // Triggers fire on both first attach and resume.
            store.sink.fire(store.getActivityTriggers(activity));
        }
    }
}
