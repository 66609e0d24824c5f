package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the app key (see {@link AppUtils#storeValue} and {@link AppUtils#readAppKey}).
 */
class StoreStringCallback implements PreferenceEditor {
    final String value;

    StoreStringCallback(String value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // This only queues the write; it is not persisted until the caller commits the editor.
        editor.putString(AppUtils.appKeyKey(), value);
    }
}
