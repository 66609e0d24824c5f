package com.apptimize;

/**
 * Runs a library task posted to the main thread (see {@link AppUtils#postToMain}), logging its failure.
 */
class DispatchRunnable implements Runnable {
    final CallCounter task;

    DispatchRunnable(CallCounter task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Goes through TaskRunner so that a failure is logged under the library tag.
        TaskRunner.run(AppUtils.logTag, task);
    }
}
