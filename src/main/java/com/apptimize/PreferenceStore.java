/*
 * Reads and writes the library's settings in one private SharedPreferences file named after the
 * class, opened from the application context when there is one. A read that meets a value of
 * another type returns the caller's default and reports the key. The report goes through the
 * attached context's event reporter, or else to the log. Dates are written through execute, the
 * synchronized write path.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The library's preferences: one SharedPreferences file of the app, read and written by key.
 * A value stored under the key with another type reads as the default.
 */
final class PreferenceStore {
    static final String TAG = PreferenceStore.class.getSimpleName();
    private static final String FILE_NAME = PreferenceStore.class.getName();
    private static final PreferenceStore instance = new PreferenceStore();
    /**
     * Null until attach is called; it is read at each failed read, so a context attached later is
     * picked up.
     */
    private static volatile SdkContext sdkContext;

    private PreferenceStore() {
    }

    static PreferenceStore getInstance() {
        return instance;
    }

    /** Joins the store to the runtime context: its event reporter logs the values that cannot be read. */
    static void attach(SdkContext context) {
        sdkContext = context;
    }

    private SharedPreferences preferences(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        return (app != null ? app : context).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return preferences(context).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return unreadable(key, e, defaultValue);
        }
    }

    void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    String getString(Context context, String key, String defaultValue) {
        try {
            return preferences(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return unreadable(key, e, defaultValue);
        }
    }

    void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    Date getDate(Context context, String key, Date defaultValue) {
        SharedPreferences preferences = preferences(context);
        try {
            // contains is checked first because the long default of 0 cannot tell a missing date
            // from a stored one; the stored long becomes a Date through AppUtils.toDate.
            return preferences.contains(key) ? AppUtils.toDate(preferences.getLong(key, 0L)) : defaultValue;
        } catch (ClassCastException e) {
            return unreadable(key, e, defaultValue);
        }
    }

    void putDate(Context context, String key, Date value) {
        execute(context, new DateTimePreferenceWriter(this, key, value));
    }

    /** Runs the editor on the preferences and applies what it wrote, as one step. */
    synchronized void execute(Context context, PreferenceEditor editor) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        editor.apply(preferences, edit);
        // The changes are applied only after the editor has written all of them, so they are
        // committed together.
        edit.apply();
    }

    private static <T> T unreadable(String key, ClassCastException e, T defaultValue) {
        String message = "Stored value of another type under key '" + key + "'";
        // A local copy, so the null check and the use see the same context.
        SdkContext context = sdkContext;
        if (context != null) {
            context.getEventReporter().logWarning(TAG, message, String.valueOf(e));
        } else {
            ApptimizeLog.warningThrowable(TAG, message, e);
        }
        return defaultValue;
    }
}
