/*
 * Sets the given clip as the primary clipboard content.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts a clip on the clipboard (see {@link AppUtils#runAndWait(Context, ClipData, String)}).
 */
class ClipDataRunnable implements Runnable {
    final Context context;
    final ClipData data;
    final String label;

    ClipDataRunnable(Context context, ClipData data, String label) {
        this.context = context;
        this.data = data;
        this.label = label;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null. In that case nothing is set and only a warning naming
        // the label is logged.
        if (clipboard == null) {
            ApptimizeLog.warningTagged(AppUtils.logTag, "No clipboard for " + label);
            return;
        }
        clipboard.setPrimaryClip(data);
    }
}
