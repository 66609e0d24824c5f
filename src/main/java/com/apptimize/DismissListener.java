package com.apptimize;

import android.view.View;

/**
 * Told of the app's dialogs and popup windows by the {@link DismissTracker} hooks.
 */
public interface DismissListener {
    /** A dialog was dismissed: its views are gone. */
    void onDismiss(ObjectWrapper popup);

    /** A popup window was shown over the current activity; root is its content view. */
    void onPopupShown(ObjectWrapper popup, View root);
}
