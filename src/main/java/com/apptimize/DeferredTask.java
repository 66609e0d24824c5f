package com.apptimize;

/**
 * Taken from the dispatcher's serial queue, it hands the wrapped task to the main thread, where it runs
 * under the dispatcher's thread guard (no activity is needed).
 */
class DeferredTask extends CallCounter {
    final ActivityDispatcher dispatcher;
    final CallCounter task;

    DeferredTask(ActivityDispatcher dispatcher, CallCounter task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        // This runs on the serial queue's thread; the wrapped task itself runs only once the main
        // thread takes the PostedTask.
        AppUtils.postToMain(new PostedTask(dispatcher, task));
    }

    @Override
    public String getName() {
        // Reports the wrapped task's name, so tracking shows the real work rather than this
        // wrapper.
        return task.getName();
    }
}
