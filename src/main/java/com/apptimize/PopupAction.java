/*
 * Fires a popup's events for an activity through the EventStore2 and attaches listeners under the
 * given root view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupAction extends ActivityAction {
    final ObjectWrapper popup;
    final View root;
    final EventStore2 store;

    PopupAction(EventStore2 store, ObjectWrapper popup, View root) {
        this.store = store;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if (store.isActivityTracked(activity)) {
            ViewNode node = store.getNodeView(activity, popup, root);
            store.sink.fire(node.getEvent());
            store.attachListeners(node, root);
            // For a tracked activity with state zero the method stops here; in every other case it
            // goes on to fire the popup's triggers and attach listeners with a null node.
            if (EventStore2.state == 0) {
                return;
            }
        }
        store.sink.fire(store.getNodeTriggers(activity, popup));
        store.attachListeners(null, root);
    }

}
