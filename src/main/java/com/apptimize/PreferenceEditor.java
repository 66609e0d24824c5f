package com.apptimize;

import android.content.SharedPreferences;

/**
 * One change to the library's shared preferences, applied with the editor of a batch.
 */
public interface PreferenceEditor {
    /**
     * Writes go to the given editor; the caller applies it once, after the whole batch.
     */
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);
}
