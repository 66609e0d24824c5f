package com.apptimize;

/**
 * The app's rollout settings: whether the stored/forced state wins, and whether the rollout is activated.
 */
public interface RolloutStateChecker {
    boolean isForced();

    boolean isActivated();
}
