/*
 * add appends a task under the queue's lock and schedules a drain loop only when none is pending
 * or running. The loop polls tasks one at a time, runs each through TaskRunner outside the lock,
 * and clears the flag once the queue is empty.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

/**
 * Serial queue of library tasks: the tasks run one after the other, in the order they were added, on
 * the given executor.
 */
public class TaskQueue {
    static final String TAG = TaskQueue.class.getSimpleName();
    private final ExecutorService executor;
    private final Queue<CallCounter> pending = new ArrayDeque<CallCounter>();
    /**
     * Set when a drain is scheduled and cleared only by drain on finding the queue empty. It is
     * guarded by this.
     */
    private boolean draining;

    public TaskQueue(ExecutorService executor) {
        this.executor = executor;
    }

    public void add(CallCounter task) {
        synchronized (this) {
            pending.add(task);
            if (draining) {
                return;
            }
            draining = true;
        }
        // Falls back to the shared ExecutorHolder executor. With neither available, the calling
        // thread drains, running this task and any added meanwhile before add returns.
        ExecutorService service = executor != null ? executor : ExecutorHolder.executor;
        if (service == null) {
            drain();
            return;
        }
        service.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            CallCounter task;
            synchronized (this) {
                task = pending.poll();
                if (task == null) {
                    // Clearing the flag in the same lock as the empty poll means a concurrent add
                    // either lands before the poll or sees false and schedules a new drain.
                    draining = false;
                    return;
                }
            }
            // Runs outside the lock so other threads can add meanwhile. TaskRunner logs a throwing
            // task, so the loop continues.
            TaskRunner.run(TAG, task);
        }
    }
}
