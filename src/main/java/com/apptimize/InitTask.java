package com.apptimize;

/**
 * Creates the tables of a {@link DataStoreHelper} off the caller's thread.
 */
class InitTask implements Runnable {
    final DataStoreHelper helper;

    InitTask(DataStoreHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // Runs on a worker so opening the database does not block the caller.
        helper.openDatabase();
    }
}
