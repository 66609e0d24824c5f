package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows whether the app is in the foreground (one of its activities is started) and tells the
 * registered hooks when it enters the foreground and when an activity pauses.
 */
class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write, so hooks can register from any thread while callbacks iterate.
     */
    private final List<LifecycleHook> hooks = new CopyOnWriteArrayList<LifecycleHook>();
    /**
     * Guarded by this; it counts started minus stopped activities.
     */
    private int startedCount;

    ForegroundTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    void register(LifecycleHook hook) {
        hooks.add(hook);
    }

    synchronized boolean isInForeground() {
        return startedCount > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            // Clamped at zero, so a stop without a matching start can't make the count negative.
            if (startedCount > 0) {
                startedCount--;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Called on every pause, whether or not the app leaves the foreground.
        for (LifecycleHook hook : hooks) {
            hook.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // every started activity is resumed; one taking over from a paused one keeps the app in the foreground
        for (LifecycleHook hook : hooks) {
            hook.onEnterForeground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
