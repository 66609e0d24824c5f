package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * A view of the existing SQLite store, open as one transaction: {@link #flush()} marks the transaction
 * successful, {@link #reset()} ends it (rolled back unless flushed).
 */
class ExistingSession implements EventStore {
    final DataStoreHelper helper;
    final SQLiteDatabase db;

    ExistingSession(DataStoreHelper helper) {
        this.helper = helper;
        this.db = helper.openDatabase();
        // The transaction starts here, so each session must end with reset(), on the thread that
        // built it, because Android binds a transaction to its thread.
        this.db.beginTransaction();
    }

    @Override
    public void flush() {
        // Only marks the transaction; nothing is committed until reset().
        db.setTransactionSuccessful();
    }

    @Override
    public void reset() {
        db.endTransaction();
    }

    @Override
    public String getSetting(String name) {
        return helper.readValue(db, name);
    }

    @Override
    public List<JSONObject> getPendingEvents() {
        return helper.readAllObjects(db);
    }

    @Override
    public int getPendingCount() {
        return helper.countRows(db);
    }

    @Override
    public JSONObject getSnapshot() {
        return helper.readLatest(db);
    }
}
