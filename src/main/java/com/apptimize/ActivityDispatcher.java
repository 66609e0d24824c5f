/*
 * Runs ActivityAction callbacks against the Activity held by an ActivityTracker, and schedules
 * other tasks on a View or on a TaskQueue. An action dispatched from the thread already inside a
 * guarded section runs at once. Otherwise it is queued in the tracker, and a DrainRunnable is
 * posted to that activity's UI thread, which comes back through drain to run the queue.
 * runningThread and busy record which thread is inside runWithThreadGuard or drainTasks. Both
 * methods save these fields and restore them afterwards, so the calls can nest.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityDispatcher {
    final static String logTag = ActivityDispatcher.class.getSimpleName();
    private static final String[] lookupStrings;
    private final ActivityTracker activityTracker;
    /**
     * True only while a guarded run or a drain is in progress on runningThread; null and false
     * mean no section is active.
     */
    private boolean busy;
    private Activity currentActivity;
    private final TaskQueue uiQueue;
    Thread runningThread;

    static {
        String[] strings = new String[8];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        lookupStrings = strings;
    }

    // Reverses the XOR mask applied to the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key is chosen by index mod 5, so characters 0, 5, 10 and so on share a key. XOR
            // with the same key undoes itself, and interning makes equal results share one
            // instance.
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public ActivityDispatcher() {
        this.activityTracker = new ActivityTracker(this);
        // Tasks passed to enqueue, runLater and queueTask end up on this queue, which is backed by
        // the shared ExecutorHolder executor.
        this.uiQueue = new TaskQueue(ExecutorHolder.executor);
        this.runningThread = null;
        this.busy = false;
        this.currentActivity = null;
    }

    public void onActivityResumed(Activity activity) {
        this.activityTracker.setActivity(activity);
        // Draining on resume runs any actions that were queued while no activity was available.
        runOnActivityThread();
    }

    public void onActivityPaused(Activity activity) {
        this.activityTracker.clearActivity(activity);
    }

    public void postTask(View view, CallCounter task) {
        // On the main thread the task runs at once inside the guard. When EventStore2.mode is zero
        // that ends the call; otherwise, and on any other thread, the task is posted to the view
        // wrapped in a PostedTask.
        if (AppUtils.isMainThread()) {
            runWithThreadGuard(task);
            if (EventStore2.mode == 0) {
                return;
            }
        }
        view.post(wrapTask(task));
    }

    public void postDeferred(View view, CallCounter task) {
        // Always posts, even on the main thread, so the task runs after the current message, not
        // inline.
        view.post(wrapTask(task));
    }

    private CallCounter wrapTask(CallCounter task) {
        return new PostedTask(this, task);
    }

    /**
     * Synchronized on the same monitor as drainTasks, so guarded tasks and drains never overlap.
     * Nesting example: the outer call sets busy from false to true, the inner call saves true and
     * restores true, and the outer call's finally restores false.
     */
    public synchronized void runWithThreadGuard(CallCounter task) {
        Thread thread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean wasBusy = this.busy;
        this.busy = true;
        try {
            TaskRunner.run(logTag, task);
        } finally {
            this.runningThread = thread;
            this.busy = wasBusy;
        }
    }

    public void runLater(CallCounter task) {
        enqueue(new DeferredTask(this, task));
    }

    public void queueTask(CallCounter task) {
        enqueue(new QueuedTask(this, task));
    }

    public void dispatch(ActivityAction activityAction) {
        // Runs inline only on the thread that is inside a guarded section, which is where the
        // tracker's activity is known to be current.
        if (this.busy && this.runningThread == Thread.currentThread()) {
            try {
                // begin and end bracket the action even when it throws, because end sits in
                // finally.
                if (ErrorReporter.currentTracker != null) {
                    ErrorReporter.currentTracker.begin(activityAction);
                }
                activityAction.onActivity(this.activityTracker.getActivity());
            } finally {
                if (ErrorReporter.currentTracker != null) {
                    ErrorReporter.currentTracker.end();
                }
            }
            if (EventStore2.mode == 0) {
                return;
            }
        }
        this.activityTracker.enqueue(activityAction);
        runOnActivityThread();
    }

    private void runOnActivityThread() {
        Activity activity = this.activityTracker.getActivity();
        // With no activity the drain is skipped, and queued actions wait for the next
        // onActivityResumed.
        if (activity == null) {
            ApptimizeLog.warning(logTag, lookupStrings[0]);
            return;
        }
        activity.runOnUiThread(new DrainRunnable(this, activity));
    }

    private synchronized void drainTasks(Activity activity) {
        int mode = EventStore2.mode;
        // A drain posted for an activity that has since been replaced returns without running
        // anything.
        if (this.activityTracker.getActivity() != activity) {
            ApptimizeLog.debug(logTag, lookupStrings[1]);
            return;
        }
        Thread thread = this.runningThread;
        this.runningThread = Thread.currentThread();
        boolean wasBusy = this.busy;
        this.busy = true;
        Activity previousActivity = this.currentActivity;
        this.currentActivity = activity;
        try {
            ActivityAction action = this.activityTracker.dequeue(activity);
            // mode is read once at entry. When it is zero the loop runs actions until dequeue
            // returns null; otherwise at most one action runs per drain.
            do {
                if (action == null) {
                    return;
                }
                TaskRunner.run(logTag, new ActivityTask(this, action, activity));
                action = this.activityTracker.dequeue(activity);
            } while (mode == 0);
        } finally {
            this.runningThread = thread;
            this.busy = wasBusy;
            this.currentActivity = previousActivity;
        }
    }

    public void enqueue(CallCounter task) {
        this.uiQueue.add(task);
    }

    public void assertOnUiThread() {
        // Passes when checks are off or the caller is the thread currently inside a guarded
        // section; otherwise it logs and throws IllegalStateException.
        if (!DebugFlags.threadChecks || this.runningThread == Thread.currentThread()) {
            return;
        }
        ApptimizeLog.errorTagged(logTag, lookupStrings[4]);
        throw new IllegalStateException(lookupStrings[5]);
    }

    public void checkActivity(Activity activity) {
        if (this.activityTracker.getActivity() != activity) {
            ApptimizeLog.errorTagged(logTag, lookupStrings[2]);
            throw new IllegalStateException(lookupStrings[3]);
        }
    }

    public void assertRunning() {
        // Stricter than assertOnUiThread, because busy must also be set.
        assertOnUiThread();
        if (this.busy) {
            return;
        }
        ApptimizeLog.errorTagged(logTag, lookupStrings[6]);
        throw new IllegalStateException(lookupStrings[7]);
    }

    /**
     * Package-level entry that gives other classes access to the private drainTasks.
     */
    static void drain(ActivityDispatcher dispatcher, Activity activity) {
        dispatcher.drainTasks(activity);
    }
}
