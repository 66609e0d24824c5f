package com.apptimize;

import java.util.Comparator;

/**
 * Orders threads for a dump: the main thread first, then by name, then by id.
 */
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        if (a == b) {
            return 0;
        }
        // If there is no main looper, no thread is ranked first.
        Thread main = android.os.Looper.getMainLooper() != null ? android.os.Looper.getMainLooper().getThread() : null;
        if (a == main) {
            return -1;
        }
        if (b == main) {
            return 1;
        }
        int byName = String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
        if (byName != 0) {
            return byName;
        }
        // Thread names can repeat, so the id breaks the tie.
        return Long.compare(a.getId(), b.getId());
    }
}
