package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored device value, making and storing a new random one if there is none, into the
 * given reference (see {@link AppUtils#readStoredValue}).
 */
class StoredValueCallback implements PreferenceEditor {
    final AtomicReference<String> value;

    StoredValueCallback(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String stored;
        try {
            stored = prefs.getString(AppUtils.storedValueKey(), null);
        } catch (ClassCastException e) {
            // another type under the key: replaced by a new value
            stored = null;
        }
        // A missing value, or one of another type, is replaced by a fresh random UUID, written
        // through the editor so later reads return it once committed.
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            editor.putString(AppUtils.storedValueKey(), stored);
        }
        // The reference is set on every path, whether the value is new or stored.
        value.set(stored);
    }
}
