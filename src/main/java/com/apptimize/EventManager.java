package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Collections;

/**
 * Runtime of the event queue: the event thread every queue task runs on, the store, the uploader and the
 * clock that stamps the records. The facade builds it over the SQLite store and then calls
 * {@link #createQueue()}.
 */
class EventManager {
    static final String LOG_TAG = EventManager.class.getSimpleName();
    /** Whether {@link EventQueue#startSync()} also waits for a dedicated queue thread. */
    static boolean useHandlerThread = false;

    /** Thread checks of the event thread. */
    class Threads {
        boolean isEnabled() {
            return storage.getProvider() != null;
        }

        void checkThread() {
            // Only logs: the caller's work still runs, off the event thread.
            if (Looper.myLooper() != eventThread.getLooper()) {
                ApptimizeLog.errorNoTrace(LOG_TAG, "Not on the event thread: " + Thread.currentThread().getName());
            }
        }
    }

    class RuntimeContext {
        Threads threads() {
            return threads;
        }
    }

    class Storage {
        StoreProvider getProvider() {
            return provider;
        }
    }

    final Handler eventThread;
    final RecordUploader uploader;
    final RuntimeContext context = new RuntimeContext();
    final Storage storage = new Storage();
    /** The boot time (wall clock minus time since boot) when the manager started; written into range records. */
    final long rangeInfo;

    private final Threads threads = new Threads();
    private final StoreProvider provider;
    private final ServerClock clock;

    EventManager(StoreProvider provider, ServerClock clock, RecordUploader.Transport transport) {
        this.provider = provider;
        this.clock = clock;
        HandlerThread thread = new HandlerThread("ApptimizeEventThread");
        // The thread must be started first: getLooper() on a thread not yet started returns null.
        thread.start();
        this.eventThread = new Handler(thread.getLooper()) {
            @Override
            public void dispatchMessage(android.os.Message msg) {
                // A failing task is logged; the event thread goes on with the next one.
                try {
                    super.dispatchMessage(msg);
                } catch (RuntimeException e) {
                    ApptimizeLog.errorTaggedThrowable(LOG_TAG, "Event task failed", e);
                }
            }
        };
        this.uploader = new RecordUploader(provider, transport);
        // Read once, so every range record of this manager carries the same boot time.
        this.rangeInfo = clock.baseTime();
    }

    /** Builds the queue over this manager; the uploader hands its upload results to it. */
    EventQueue createQueue() {
        EventQueue queue = new EventQueue(this);
        // Wired here so that every queue this manager hands out receives the uploader's results.
        uploader.setQueue(queue);
        return queue;
    }

    /** Stamps a record with the current time, the time since boot and the (empty) metadata. */
    void prepareRecord(RequestBuilder<?, ?> record) {
        record.setTimestamp(clock.wallClockTime());
        record.setRawTime(clock.elapsedTime());
        record.setExtras(Collections.<String, Object>emptyMap());
    }

    void prepareRangeRecord(TimedBuilder<?> record) {
        // Range records get the same stamps as plain records; rangeInfo is not written here.
        prepareRecord(record);
    }

    /** The records stored and the records waiting in the uploader. */
    int countPendingEvents() {
        EventStore store = provider.createStore();
        // The session is only read and never flushed; reset() ends it even when counting throws.
        try {
            return store.getPendingCount() + uploader.getPendingCount();
        } finally {
            store.reset();
        }
    }
}
