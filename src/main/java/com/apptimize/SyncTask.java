package com.apptimize;

class SyncTask implements Runnable {
    final LogContext outer;

    SyncTask(final LogContext outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.drainQueue();
    }
}
