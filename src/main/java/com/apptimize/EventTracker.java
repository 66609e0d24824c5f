package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link Lifecycle} part in step across processes. Calls of the part's registered methods are
 * sent to the other processes through the {@link Session} ({@link #dispatch}, {@link #run}), and calls that
 * come from other processes are applied here ({@link #record}). Built by {@link MethodBinder}.
 */
public class EventTracker {
    private static final String TAG = EventTracker.class.getSimpleName();

    private final Lifecycle target;
    private final Session session;
    private final String className;
    private final Map<String, Method> methods;
    // Set while a call from another process is applied, so that it is not sent back.
    private final ThreadLocal<Boolean> applying = new ThreadLocal<Boolean>();

    public EventTracker(Lifecycle target, Session session, String className, Map<String, Method> methods) {
        this.target = target;
        this.session = session;
        this.className = className;
        // Copied, so later changes to the caller's map do not alter the registered methods.
        this.methods = new HashMap<String, Method>(methods);
    }

    public Lifecycle getTarget() {
        return target;
    }

    /** The name this tracker is registered under in the session (the uid of its events). */
    public String getSource() {
        return className;
    }

    /** Sends a call of the registered method {@code eventName} to the other processes. */
    public void dispatch(String eventName, String source, Object[] values) {
        // A registered method called while record() applies a remote call on this thread is not
        // sent back, so the call does not bounce between processes.
        if (Boolean.TRUE.equals(applying.get())) {
            return;
        }
        session.dispatchEvent(source, eventName, values);
    }

    /** Runs the registered method {@code eventName} here and sends the call to the other processes. */
    public void run(String eventName, Object... values) {
        invoke(eventName, values);
        // Sent even when the local call failed, because invoke() only logs failures.
        dispatch(eventName, className, values);
    }

    /** Applies a call that came from another process; returns the resulting state value. */
    public long record(String eventName, Object[] values) {
        Boolean before = applying.get();
        // The previous value is restored rather than cleared, so a nested record() keeps the
        // suppression until the outermost one ends.
        applying.set(Boolean.TRUE);
        try {
            invoke(eventName, values);
        } finally {
            applying.set(before);
        }
        // The state value is read even when the call failed, so the caller can compare it with the
        // sender's value.
        return target.getStateValue();
    }

    /** Tells the other processes that this part's state is now {@code value}. */
    public void track(long value) {
        session.resetEvent(className, value);
    }

    private void invoke(String eventName, Object[] values) {
        Method method = methods.get(eventName);
        if (method == null) {
            ApptimizeLog.warningNoTrace(TAG, "No method registered for " + eventName + " in " + className);
            return;
        }
        try {
            // Null values mean a call without arguments.
            method.invoke(target, values == null ? new Object[0] : values);
        } catch (IllegalAccessException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, "Cannot call " + eventName, e);
        } catch (InvocationTargetException e) {
            // The method's own exception is logged, not the reflection wrapper.
            ApptimizeLog.errorTaggedThrowable(TAG, "Call of " + eventName + " failed", e.getCause() == null ? e : e.getCause());
        } catch (IllegalArgumentException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, "Wrong arguments for " + eventName, e);
        }
    }
}
