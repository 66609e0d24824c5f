package com.apptimize;

/**
 * A component that is started once (PENDING to ACTIVE, {@link #activate()}) and finished when it is
 * closing ({@link #finish()}); {@link StateChangeTask} drives it and schedules its retries.
 */
public abstract class StateController {
    static final String TAG = StateController.class.getSimpleName();

    /** Schedules another attempt after the given number of seconds. */
    public interface RetryScheduler {
        void retryAfter(long seconds);
    }

    /**
     * Volatile, so a change made on one thread is seen by the others at once; every controller
     * starts PENDING.
     */
    volatile ControllerState state = ControllerState.PENDING;
    final RetryScheduler retryScheduler;

    protected StateController(RetryScheduler retryScheduler) {
        this.retryScheduler = retryScheduler;
    }

    protected abstract void activate();

    protected abstract void finish();
}
