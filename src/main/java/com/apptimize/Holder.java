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
 * core-state time, custom attributes), the latest action event received from the dashboard, the view
 * triggers that fired, and the sink of the diagnostic events. Callbacks hear of every refresh.
 */
public class Holder {
    /** Told when the container's state was (re)initialised, or when that failed. */
    public interface ContainerCallback {
        void onInit();

        void onException(Exception e);
    }

    private final List<ContainerCallback> callbacks = new CopyOnWriteArrayList<ContainerCallback>();
    private final Set<Long> impressedVariants = new LinkedHashSet<Long>();
    private final Map<String, Object> customAttributes = new HashMap<String, Object>();
    private final Set<Item> firedItems = new LinkedHashSet<Item>();
    private ActionEvent current;
    private String screenName;
    private long coreStateTime = System.currentTimeMillis();
    private EventQueue eventQueue;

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
            coreStateTime = System.currentTimeMillis();
        }
        for (ContainerCallback callback : callbacks) {
            try {
                callback.onInit();
            } catch (Exception e) {
                callback.onException(e);
            }
        }
    }

    public void addActionEvent(ActionEvent actionEvent) {
        synchronized (this) {
            current = actionEvent;
        }
        refresh();
    }

    /** The latest action event, or null when none was received. */
    public synchronized ActionEvent getCurrent() {
        return current;
    }

    /** The view triggers of these items fired. */
    public synchronized void fire(List<Item> items) {
        firedItems.addAll(items);
    }

    /** The views of these items went away: their triggers are cleared. */
    public synchronized void clear(List<Item> items) {
        firedItems.removeAll(items);
    }

    public synchronized Set<Item> getFiredItems() {
        return new LinkedHashSet<Item>(firedItems);
    }

    /** Sink of the diagnostic events (EventDispatcher). */
    public void reportEvent(String name, Map<String, Object> attributes) {
        EventQueue queue;
        synchronized (this) {
            queue = eventQueue;
        }
        if (queue != null) {
            ParamsBuilder<?> record = KeyedRecord.create().setName(name).setPolicy(KeyType.ANONYMOUS).setParams(attributes);
            queue.manager.prepareRecord(record);
            queue.submitRecord(record, FlushPolicy.DEFERRED);
        }
    }

    /** The queue that records the reported events (set by the facade). */
    public synchronized void setEventQueue(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    /** Nothing in the session targets variants: the set is empty. */
    public Set<Long> getTargetedVariants() {
        return Collections.<Long>emptySet();
    }

    public synchronized Set<Long> getImpressedVariants() {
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

    public synchronized Map<String, Object> getCustomAttributes() {
        return new HashMap<String, Object>(customAttributes);
    }

    public synchronized void setCustomAttribute(String name, Object value) {
        if (value == null) {
            customAttributes.remove(name);
        } else {
            customAttributes.put(name, value);
        }
    }

    /** The attribute entries of one category: the default one holds the app's custom attributes. */
    public Map<String, Object> getEntries(Category category) {
        return category == Category.DEFAULT ? getCustomAttributes() : Collections.<String, Object>emptyMap();
    }

    /** A variant whose visual changes were shown: it counts as impressed. */
    public void recordLong(Long variantId) {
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
        if (queue != null && value != null) {
            ParamsBuilder<?> record = KeyedRecord.create().setName(value).setPolicy(KeyType.ANONYMOUS).setParams(new HashMap<String, Object>());
            queue.manager.prepareRecord(record);
            queue.submitRecord(record, FlushPolicy.DEFERRED);
        }
    }
}
