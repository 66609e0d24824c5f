package com.apptimize;

/**
 * Hands out views of the SQLite store. Each view opened by {@link #createStore()} or
 * {@link #createAccessor()} is one transaction: {@code flush()} marks it successful, {@code reset()} ends it.
 */
public interface StoreProvider {
    /** Drops and recreates the tables. */
    void recreate();

    /** A read view of the store (an empty one while the database does not exist yet). */
    EventStore createStore();

    /** A read/write view of the store. */
    Accessor createAccessor();
}
