package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupAction extends ActivityAction {
    final ObjectWrapper popup;
    final View root;
    final EventStore2 store;

    PopupAction(EventStore2 eventStore2, ObjectWrapper popup, View root) {
        this.store = eventStore2;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if (store.isActive(activity)) {
            store.actionLog.record(EventStore2.access$2200(store, activity, popup, root).getEvent());
            EventStore2.access$1500(store, EventStore2.access$2200(store, activity, popup, root), root);
            if (EventStore2.state == 0) {
                return;
            }
        }
        store.actionLog.record(EventStore2.access$2300(store, activity, popup));
        EventStore2.access$1500(store, null, root);
    }

}
