package com.apptimize;

import android.view.View;

/**
 * Hears of the app's dialogs and popup windows for the view-tree store.
 */
class HookListener implements DismissListener {
    final EventStore2 store;

    HookListener(EventStore2 store) {
        this.store = store;
    }

    @Override
    public void onDismiss(ObjectWrapper popup) {
        // Dismissal clears the triggers tied to that popup's nodes.
        store.clearNodeTriggers(popup);
    }

    @Override
    public void onPopupShown(ObjectWrapper popup, View root) {
        // A shown popup hands its root view to the store.
        store.notifyNodeView(popup, root);
    }
}
