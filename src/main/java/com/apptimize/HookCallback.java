package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hook on a view property's setter: when the setter runs on a view, the view's tracker puts the experiment
 * value back (EventSink.onSetterCalled; the library's own writes are ignored there). A call made off the UI
 * thread is handed over to the current activity's UI thread ({@link ActivityHookAction}).
 */
public class HookCallback extends MethodListener {
    final EventSink sink;
    final ViewPropertyBinding<?, ?, ?> binding;
    final Method method;
    /**
     * Concurrent: filled from any thread, drained on the UI thread.
     */
    private final Queue<Object> pending = new ConcurrentLinkedQueue<Object>();

    public HookCallback(EventSink sink, ViewPropertyBinding<?, ?, ?> binding, Method method) {
        this.sink = sink;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void invoke(Method called, Object proxy, Object[] args) {
        // Receivers that aren't views are ignored.
        if (!(proxy instanceof View)) {
            return;
        }
        if (AppUtils.isMainThread()) {
            sink.onSetterCalled(proxy, binding, method);
            return;
        }
        // Queued before dispatch so the action finds the view; one drain may handle several calls,
        // leaving later actions nothing to do.
        pending.add(proxy);
        sink.getDispatcher().dispatch(new ActivityHookAction(this));
    }

    /** On the activity's UI thread: the setter calls made off the UI thread are handled. */
    void applyTo(Activity activity) {
        Object target;
        // Drains until empty, including views added while draining.
        while ((target = pending.poll()) != null) {
            sink.onSetterCalled(target, binding, method);
        }
    }
}
