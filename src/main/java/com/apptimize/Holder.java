package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session container: the state the session's evaluations see (impressed variants, screen name,
 * core-state time, and the custom attributes, read from the attribute store), the latest action event
 * received from the dashboard, and the sink of the diagnostic events. Callbacks hear of every refresh.
 */
public class Holder {
    /** Told when the container's state was (re)initialised, or when that failed. */
    public interface ContainerCallback {
        void onInit();

        void onException(Exception e);
    }

    /**
     * Copy-on-write: callbacks added during a refresh don't disturb the iteration in progress.
     */
    private final List<ContainerCallback> callbacks = new CopyOnWriteArrayList<ContainerCallback>();
    /**
     * Insertion-ordered; a variant impressed twice is kept once.
     */
    private final Set<Long> impressedVariants = new LinkedHashSet<Long>();
    private ActionEvent current;
    private String screenName;
    private long coreStateTime = System.currentTimeMillis();
    private EventQueue eventQueue;
    private Tracker tracker;
    private ApptimizeSessionReporter reporter;

    public Holder() {
    }

    public void addCallback(ContainerCallback callback) {
        callbacks.add(callback);
    }

    public void addListener(ContainerCallback listener) {
        addCallback(listener);
    }

    /** Re-reads the state and tells the callbacks. */
    public void refresh() {
        synchronized (this) {
            // Only the time is updated under the lock; callbacks run outside it, so a slow one
            // doesn't block the getters.
            coreStateTime = System.currentTimeMillis();
        }
        for (ContainerCallback callback : callbacks) {
            try {
                callback.onInit();
            } catch (Exception e) {
                // An onInit failure goes to that callback alone, and the rest still run; an
                // exception from onException itself ends the loop.
                callback.onException(e);
            }
        }
    }

    public void addActionEvent(ActionEvent actionEvent) {
        synchronized (this) {
            // Set before refresh so the callbacks already see the new event.
            current = actionEvent;
        }
        refresh();
    }

    /** The latest action event, or null when none was received. */
    public synchronized ActionEvent getCurrent() {
        return current;
    }

    /** The view triggers of these items fired: nothing in the session reads fired triggers. */
    public void fire(List<Item> items) {
    }

    /** The views of these items went away: nothing in the session reads fired triggers. */
    public void clear(List<Item> items) {
    }

    /** Sink of the diagnostic events (EventDispatcher); while the live session is ready, it hears of them too. */
    public void reportEvent(String name, Map<String, Object> attributes) {
        EventQueue queue;
        ApptimizeSessionReporter live;
        // Both fields are read under the lock, then used outside it.
        synchronized (this) {
            queue = eventQueue;
            live = reporter;
        }
        // Only while live: a session that isn't ready doesn't hear the event, but the queue still
        // records it.
        if (live != null && live.isReady()) {
            live.sendEvent(name, KeyType.ANONYMOUS, attributes);
        }
        if (queue != null) {
            ParamsBuilder<?> record = KeyedRecord.create().setName(name).setKeyType(KeyType.ANONYMOUS).setParams(attributes);
            // Prepared before submit; DEFERRED asks for no immediate flush.
            queue.manager.prepareRecord(record);
            queue.submitRecord(record, FlushPolicy.DEFERRED);
        }
    }

    /** The queue that records the reported events (set by the facade). */
    public synchronized void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    /** The live session that hears of the reported events (set by the facade). */
    public synchronized void setReporter(ApptimizeSessionReporter reporter) {
        this.reporter = reporter;
    }

    /** The attribute store shared with the app's other processes: the custom attributes are its own (set by the facade). */
    public synchronized void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    synchronized Tracker getTracker() {
        return tracker;
    }

    /** Nothing in the session targets variants: the set is empty. */
    public Set<Long> getTargetedVariants() {
        return Collections.<Long>emptySet();
    }

    public synchronized Set<Long> getImpressedVariants() {
        // A copy, so callers can't change the set or see later additions.
        return new LinkedHashSet<Long>(impressedVariants);
    }

    public synchronized void addImpressedVariant(long variantId) {
        impressedVariants.add(variantId);
    }

    public synchronized String getScreenName() {
        return screenName;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized long getCoreStateTime() {
        return coreStateTime;
    }

    /** The app's custom attributes: the default category of the attribute store. */
    public Map<String, Object> getCustomAttributes() {
        return getEntries(Category.DEFAULT);
    }

    /** The attribute entries of one category of the attribute store. */
    public Map<String, Object> getEntries(Category category) {
        Tracker store = getTracker();
        // With no store set yet, the result is an empty map.
        return store == null ? Collections.<String, Object>emptyMap() : store.getByCategory(category);
    }

    /** A variant whose visual changes were shown: it counts as impressed. */
    public void recordLong(Long variantId) {
        // Null ids are ignored.
        if (variantId != null) {
            addImpressedVariant(variantId);
        }
    }

    /** A value or action of a view that showed: recorded as an event of the session. */
    public void recordString(String value) {
        EventQueue queue;
        synchronized (this) {
            queue = eventQueue;
        }
        // Dropped when no queue is set or the value is null; the record carries no parameters.
        if (queue != null && value != null) {
            ParamsBuilder<?> record = KeyedRecord.create().setName(value).setKeyType(KeyType.ANONYMOUS).setParams(new HashMap<String, Object>());
            queue.manager.prepareRecord(record);
            queue.submitRecord(record, FlushPolicy.DEFERRED);
        }
    }
}
