package com.apptimize;

/**
 * Told once whether a piece of preparation work (image loading, a strategy) succeeded.
 */
public interface LoadCallback {
    void onSuccess();

    /**
     * Called when the work failed, as the counterpart of onSuccess.
     */
    void onFailure();
}
