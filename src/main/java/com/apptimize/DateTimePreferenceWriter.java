/*
 * Preference edit step that writes one Date under one key, for PreferenceStore to apply through a
 * SharedPreferences editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

class DateTimePreferenceWriter implements PreferenceEditor {
    final PreferenceStore manager;
    final String key;
    final Date value;

    DateTimePreferenceWriter(PreferenceStore manager, String key, Date value) {
        this.manager = manager;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Stores the date as epoch milliseconds, so one second past the epoch is written as 1000;
        // value must be non-null or getTime throws.
        editor.putLong(key, value.getTime());
    }
}
