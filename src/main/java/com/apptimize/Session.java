package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hook session: the cross-process trackers ({@link EventTracker}, built by {@link MethodBinder}) by the
 * name they are registered under, and the hub ({@link MessengerHub}) through which their calls reach the
 * app's other processes. Until a hub is attached the calls stay in this process.
 */
public class Session {
    static final String TAG = Session.class.getSimpleName();

    /** Obfuscation guard read by MessengerHub; it stays 0. */
    static int controlFlag;

    /**
     * Concurrent map, so trackers can be registered while pauseAll or lookups run on other
     * threads.
     */
    private final Map<String, EventTracker> trackers = new ConcurrentHashMap<String, EventTracker>();
    /**
     * Volatile; each method reads it once into a local, so a hub swapped during a call is not seen
     * halfway.
     */
    private volatile MessageHandlerBase hub;

    /** The dispatcher is not kept: nothing here reads it. */
    public Session(EventDispatcher events) {
    }

    public void register(String className, EventTracker tracker) {
        // A second register under the same name replaces the first; only a debug line marks it.
        if (trackers.put(className, tracker) != null) {
            ApptimizeLog.debugNoTrace(TAG, "Tracker replaced: " + className);
        }
    }

    /** The tracker registered under {@code uid}, or null. */
    public EventTracker getEventTracker(String uid) {
        // Null is checked here because ConcurrentHashMap.get throws on a null key.
        return uid == null ? null : trackers.get(uid);
    }

    /** The tracker registered under the class name, or null (same as {@link #getEventTracker}). */
    public EventTracker getEntry(String className) {
        return getEventTracker(className);
    }

    /** Joins the session to the app's other processes through the hub. */
    public void setHub(MessageHandlerBase hub) {
        this.hub = hub;
    }

    public MessageHandlerBase getHub() {
        return hub;
    }

    /** Whether the calls are relayed to other processes (a hub is attached). */
    public boolean isActive() {
        return hub != null;
    }

    /** Logs (at debug level) a change made while no hub is attached: it stays in this process. */
    public void verify() {
        if (hub == null) {
            ApptimizeLog.debugNoTrace(TAG, "No hub attached: the change stays in this process");
        }
    }

    /** Readies the hub for delivery (its messenger and thread are made on first use). */
    public void prepare() {
        MessageHandlerBase current = hub;
        if (current != null) {
            current.getMessenger();
        }
    }

    /** Tells the tracked parts that the app went to the background (their {@code onPause}). */
    public void pauseAll() {
        for (EventTracker tracker : trackers.values()) {
            // Each tracker is paused on its own: a runtime failure in one is logged and the rest
            // still run.
            try {
                tracker.getTarget().onPause();
            } catch (RuntimeException e) {
                ApptimizeLog.errorThrowable(TAG, tracker.getSource(), e);
            }
        }
    }

    /** Sends a call of a tracked method to the other processes. */
    public void dispatchEvent(String uid, String eventName, Object[] values) {
        MessageHandlerBase current = hub;
        // With no hub the call is dropped, not queued for a later hub.
        if (current != null) {
            current.dispatchEvent(uid, eventName, values);
        }
    }

    /** Tells the other processes that the tracked part {@code uid} changed to {@code value}. */
    public void resetEvent(String uid, long value) {
        MessageHandlerBase current = hub;
        if (current != null) {
            current.resetEvent(uid, value);
        }
    }
}
