package com.apptimize;

/**
 * Taken from the dispatcher's serial queue, it dispatches the wrapped task as an action against the
 * current activity, on that activity's UI thread.
 */
class QueuedTask extends CallCounter {
    final ActivityDispatcher dispatcher;
    final CallCounter task;

    QueuedTask(ActivityDispatcher dispatcher, CallCounter task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // Runs as an action rather than directly, so the task runs on the current activity's UI
        // thread.
        dispatcher.dispatch(new RunnableAction(dispatcher, task));
    }

    @Override
    public String getName() {
        return task.getName();
    }
}
