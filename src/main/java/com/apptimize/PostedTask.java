package com.apptimize;

/**
 * A task posted to a view's message queue: when it runs on the UI thread it runs the wrapped task under
 * the dispatcher's thread guard.
 */
class PostedTask extends CallCounter {
    final ActivityDispatcher dispatcher;
    final CallCounter task;

    PostedTask(ActivityDispatcher dispatcher, CallCounter task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // The guard is applied when the task runs on the UI thread, not when it is posted.
        dispatcher.runWithThreadGuard(task);
    }

    @Override
    public String getName() {
        // Reports the wrapped task's name, so counting and logs see that task rather than this
        // wrapper.
        return task.getName();
    }
}
