/*
 * Installs hooks on Dialog.dismiss and on PopupWindow.showAtLocation and showAsDropDown, at most
 * once, when a listener is added while the hook manager is ready. The dispatchers are given this
 * tracker, and listeners are kept in a copy-on-write list, so listeners can be added while the
 * list is being iterated.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks the app's dialogs and popup windows (Dialog.dismiss, PopupWindow.showAtLocation and
 * showAsDropDown) and tells its {@link DismissListener}s.
 */
public class DismissTracker {
    static final String TAG = DismissTracker.class.getSimpleName();
    final Collection<DismissListener> listeners = new CopyOnWriteArrayList<DismissListener>();
    private boolean hooked;

    public DismissTracker() {
    }

    public void addListener(DismissListener listener) {
        listeners.add(listener);
        // The listener is kept even when the hooks can't go in yet, and each add tries again.
        installHooks();
    }

    private synchronized void installHooks() {
        if (hooked || !HookManager.isReadyAndActive()) {
            return;
        }
        // This is set before the method lookups, so a failed lookup is not retried on later adds.
        hooked = true;
        try {
            HookManager.addListener(Dialog.class.getMethod("dismiss"), new DialogDispatcher(this));
            PopupWindowDispatcher popupDispatcher = new PopupWindowDispatcher(this);
            HookManager.addListener(PopupWindow.class.getMethod("showAtLocation", View.class, int.class, int.class, int.class), popupDispatcher);
            HookManager.addListener(PopupWindow.class.getMethod("showAsDropDown", View.class, int.class, int.class, int.class), popupDispatcher);
        } catch (NoSuchMethodException e) {
            ApptimizeLog.warningThrowable(TAG, e.getMessage(), e);
        }
    }
}
