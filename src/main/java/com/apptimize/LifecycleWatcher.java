/*
 * Starts one background timer when the app leaves the foreground and cancels it when the app
 * returns. The constructor registers with the foreground tracker and starts the timer right away
 * if the app is already in the background or no tracker is given. After that, pausing an activity
 * starts the timer and entering the foreground cancels it. The only state the callbacks share is
 * pendingTimer, which holds at most one timer.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

class LifecycleWatcher implements LifecycleHook {
    /**
     * Null while no timer is pending; it is set and cleared atomically so callbacks on different
     * threads cannot start two timers or cancel the same one twice.
     */
    private AtomicReference<TimerThread> pendingTimer = new AtomicReference<>(null);

    public LifecycleWatcher(final SdkContext settings, final ForegroundTracker tracker) {
        ApptimizeLog.debugNoTrace(LifecycleWatcher.TAG, STRINGS[0]);
        // This is a static field, so constructing a second watcher overwrites the value stored by
        // the first.
        LifecycleWatcher.settings = settings;

        if (tracker == null) {
            this.startTimer();

            if (!Apptimize.controlFlag) {
                return;
            }
        }

        tracker.register(this);

        if (!tracker.isInForeground()) {
            this.startTimer();
        }

    }

    @Override
    public void onEnterForeground() {
        this.cancelTimer();
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        this.startTimer();
    }

    private void startTimer() {
        TimerThread timer = new TimerThread(this, 5000);
        // If a timer is already pending, the new thread is discarded without being started, so
        // repeated pauses keep the first timer running.
        if (this.pendingTimer.compareAndSet(null, timer)) {
            ApptimizeLog.debugNoTrace(LifecycleWatcher.TAG, STRINGS[3]);
            timer.setName(STRINGS[2]);
            timer.start();
        }

    }

    private void cancelTimer() {
        // getAndSet gives the pending timer to exactly one caller, which cancels and interrupts
        // it; other callers see null and do nothing.
        TimerThread timer = this.pendingTimer.getAndSet(null);
        if (timer != null) {
            ApptimizeLog.debugNoTrace(LifecycleWatcher.TAG, STRINGS[1]);
            timer.cancel();
            timer.interrupt();
        }

    }

    static final Set<String> allowedKeys;
    private static final String[] STRINGS;
    static final String TAG;
    static SdkContext settings;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode("")
        };
        TAG = LifecycleWatcher.class.getSimpleName();
        allowedKeys = new AllowedKeySet();
    }

    // Undoes the rotating XOR applied to the string table.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
