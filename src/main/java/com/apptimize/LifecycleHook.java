package com.apptimize;

import android.app.Activity;

/**
 * Receives the app's foreground and activity-pause events (registered with the foreground tracker).
 */
public interface LifecycleHook {
    /**
     * Called by the foreground tracker this hook is registered with.
     */
    void onEnterForeground();

    void onActivityPaused(Activity activity);
}
