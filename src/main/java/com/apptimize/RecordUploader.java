package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the records built by the event queue until they are stored, stores them in the SQLite store, and
 * uploads the stored records in batches. After a successful upload the batch goes back to the queue
 * ({@link EventQueue#submitBatch}), which deletes it from the store and records the upload.
 */
class RecordUploader {
    private static final String TAG = RecordUploader.class.getSimpleName();
    /**
     * A flush is requested once 50 built records are held.
     */
    static final int FLUSH_SIZE = 50;
    /**
     * At most 500 stored records go in one upload; the rest wait for a later flush.
     */
    static final int MAX_BATCH = 500;
    static final long FLUSH_INTERVAL_MS = 60000L;

    /** Sends one batch of stored records to the results server. */
    interface Transport {
        /**
         * @return the connection of the successful request (its headers are read afterwards)
         * @throws IOException when the batch was not accepted
         */
        HttpURLConnection upload(List<JSONObject> events) throws IOException;
    }

    private final StoreProvider provider;
    private final Transport transport;
    private final List<BaseRecord> pending = new ArrayList<BaseRecord>();
    /**
     * Allows at most one queued flush at a time.
     */
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    private final ScheduledExecutorService executor;
    private volatile QueueController queue;
    private volatile boolean stopped;
    /**
     * The number of records handed to the accessor by the last writePending; only that many are
     * removed on commit.
     */
    private int written;

    RecordUploader(StoreProvider provider, Transport transport) {
        this.provider = provider;
        this.transport = transport;
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ApptimizeUploader");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Flushes every 60 s, starting 60 s after construction, whatever the number of held
        // records.
        this.executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                flushNow();
            }
        }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    void setQueue(QueueController queue) {
        this.queue = queue;
    }

    /** A built record; it is kept here until it is stored. */
    synchronized void add(BaseRecord record) {
        pending.add(record);
        if (pending.size() >= FLUSH_SIZE) {
            requestFlush();
        }
    }

    synchronized int getPendingCount() {
        return pending.size();
    }

    /** Writes the records held here through the accessor (committed by the caller). */
    synchronized void writePending(Accessor accessor) {
        written = pending.size();
        if (written > 0) {
            accessor.insertRecords(new ArrayList<BaseRecord>(pending));
        }
    }

    /** The records written by the last {@link #writePending} are committed. */
    synchronized void onStoreCommitted() {
        // Removes the oldest records, the ones written, because add only appends; for example, 50
        // written and 3 added since leave 3 held.
        pending.subList(0, Math.min(written, pending.size())).clear();
        written = 0;
    }

    /** Stores the held records and uploads the stored ones soon, on the uploader thread. */
    void requestFlush() {
        if (stopped || !flushScheduled.compareAndSet(false, true)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before flushing, so a request that arrives during this flush queues
                // another one.
                flushScheduled.set(false);
                flushNow();
            }
        });
    }

    void stop() {
        // stopped is set first, so requestFlush returns before posting to the shut-down executor.
        stopped = true;
        executor.shutdown();
    }

    /** Stores the held records, then uploads one batch of stored records. */
    void flushNow() {
        if (stopped) {
            return;
        }
        try {
            // Records are stored first, so that records built just now can be part of this upload.
            storePending();
            List<JSONObject> events = readStored();
            // Without a transport, the records stay stored.
            if (events.isEmpty() || transport == null) {
                return;
            }
            HttpURLConnection conn = transport.upload(events);
            QueueController target = queue;
            // Only the queue deletes uploaded records from the store; without a queue, they stay
            // stored and are uploaded again.
            if (conn != null && target != null) {
                target.submitBatch(events, conn);
            }
        } catch (IOException e) {
            ApptimizeLog.warningNoTrace(TAG, "Upload of the stored events failed: " + e);
        } catch (RuntimeException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, "Flushing the events failed", e);
        }
    }

    private void storePending() {
        // The lock is held across the write and the commit, so the records removed are exactly the
        // ones written.
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            Accessor accessor = provider.createAccessor();
            boolean success = false;
            try {
                writePending(accessor);
                accessor.flush();
                success = true;
            } finally {
                // The accessor is always reset; records leave pending only after the flush
                // succeeds, so a failed write is tried again later.
                accessor.reset();
                if (success) {
                    onStoreCommitted();
                }
            }
        }
    }

    private List<JSONObject> readStored() {
        EventStore store = provider.createStore();
        try {
            List<JSONObject> events = store.getPendingEvents();
            if (events.size() > MAX_BATCH) {
                // The first 500 are copied into a new list, so the batch does not keep a view of
                // the store's list.
                events = new ArrayList<JSONObject>(events.subList(0, MAX_BATCH));
            }
            return events;
        } finally {
            // Reset even when reading throws.
            store.reset();
        }
    }

    /** A transport that posts the batch (a JSON array) to {@code path} through the API client. */
    static Transport over(final ApiClient apiClient, final String path) {
        return new Transport() {
            @Override
            public HttpURLConnection upload(List<JSONObject> events) throws IOException {
                // A holder that the listener can set; it is read after fetchArray returns.
                final AtomicReference<HttpURLConnection> accepted = new AtomicReference<HttpURLConnection>();
                apiClient.fetchArray(path, new JSONArray(events).toString(), null, new ConnectionListener<JSONArray>() {
                    @Override
                    public void onConnected(JSONArray result, HttpURLConnection connection) {
                        accepted.set(connection);
                    }

                    @Override
                    public void onFailure(HttpURLConnection connection) {
                    }

                    @Override
                    public void onNotModified() {
                    }

                    @Override
                    public void onSkipped() {
                    }
                });
                // A failure, a not-modified answer and a skipped request all count as not
                // accepted.
                if (accepted.get() == null) {
                    throw new IOException("The batch of " + events.size() + " events was not accepted");
                }
                return accepted.get();
            }
        };
    }
}
