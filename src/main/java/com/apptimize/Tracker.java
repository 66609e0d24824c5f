/*
 * A lifecycle component that owns a store of categorized values, a Worker with start and stop
 * handlers, and an uploader built by MethodBinder. Each onPause counts an event and pauses the
 * worker, and each onStop sends the current state value to the uploader and counts a completion.
 * awaitPending blocks until completions catch up with events. The state value is 0 while the
 * session is inactive; otherwise it is a checksum of all stored values. The store accessors all
 * lock the tracker itself.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Tracker
implements Lifecycle {
    private static final String[] STRINGS;
    static final String TAG;
    /**
     * Incremented by onStop and compared with eventCount, which onPause increments, in
     * awaitPending.
     */
    private AtomicInteger completedCount;
    private SdkContext environment;
    private AtomicInteger eventCount;
    private Worker worker;
    KeyProvider store;
    private EventTracker uploader;

    static {
        STRINGS = new String[] {
            decode(""),
            decode("")
        };
        TAG = Tracker.class.getSimpleName();
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public Tracker(Settings settings, SdkContext context) {
        this.store = new KeyProvider();
        this.eventCount = new AtomicInteger(0);
        this.completedCount = new AtomicInteger(0);
        this.worker = new Worker(this, settings, context);
        this.environment = context;
        this.worker.addHandler(Worker.DEFAULT_KEY, new OnStartHandler(this));
        this.worker.addHandler(Worker.DEFAULT_KEY, new OnStopHandler(this));
        this.uploader = new MethodBinder(this).build(context.getSession());
        // The worker is restarted here, so a new tracker runs without a separate start call.
        this.onStart();
    }

    @Override
    public synchronized void onStart() {
        this.worker.restart();
    }

    @Override
    public void onPause() {
        this.environment.getSession().verify();
        this.eventCount.incrementAndGet();
        this.worker.pause();
        // The message reports completedCount, not the number of pause events.
        ApptimizeLog.debugNoTrace(TAG, STRINGS[1] + this.completedCount.get());
    }

    @Override
    public synchronized void onStop() {
        this.environment.getSession().verify();
        // The uploader is called before the completion count rises, so awaitPending cannot return
        // while track is still running.
        this.uploader.track(this.getStateValue());
        this.completedCount.incrementAndGet();
        ApptimizeLog.debugNoTrace(TAG, STRINGS[0] + this.completedCount.get());
    }

    /**
     * Polls every 50 ms; with two pauses and one stop it keeps waiting until another onStop
     * arrives, and an InterruptedException only ends the wait when BaseRecord.flag is nonzero.
     */
    public void awaitPending() {
        int n = BaseRecord.flag;
        while (this.completedCount.get() < this.eventCount.get()) {
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException interruptedException) {
                if (n != 0) break;
            }
        }
    }

    @Override
    public long getStateValue() {
        if (!this.environment.getSession().isActive()) {
            return 0;
        }
        return DataUtils.mapChecksum(this.store.getAll());
    }

    protected synchronized boolean applyChange(Category category, boolean replace, Map<String, Object> values) {
        // The caller's map is copied before it reaches the store.
        values = new HashMap<String, Object>(values);
        if (replace) {
            this.forget(category);
        }
        // merge runs first, so the store is updated even when replace is set; clearing before
        // merging makes replace return true even when the contents end up the same.
        return this.store.merge(category, values) || replace;
    }

    protected synchronized void forget(Category category) {
        this.store.clear(category);
    }

    protected synchronized Map<String, Object> getDefaults() {
        // Same as getByCategory with Category.DEFAULT.
        return this.store.getCategory(Category.DEFAULT);
    }

    protected synchronized Map<String, Object> getAll() {
        return this.store.getAll();
    }

    protected synchronized Map<String, Object> getScoped(Scope scope) {
        return this.store.getScope(scope);
    }

    protected synchronized Map<String, Object> getByCategory(Category category) {
        return this.store.getCategory(category);
    }

    protected synchronized Object getValue(Category category, String key) {
        return this.store.getValue(category, key);
    }
}
