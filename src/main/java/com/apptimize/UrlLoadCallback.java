package com.apptimize;

/**
 * Completion of a load that another process asked for (the hooked {@code loadUrl}): nothing waits for
 * it here, the outcome is only logged.
 */
class UrlLoadCallback implements LoadCallback {
    final TextUtils2 owner;

    UrlLoadCallback(TextUtils2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // Nothing waits for this load, so success and failure are only logged under the owner's
        // tag.
        ApptimizeLog.debugNoTrace(TextUtils2.TAG, "loadUrl: loaded");
    }

    @Override
    public void onFailure() {
        ApptimizeLog.debugNoTrace(TextUtils2.TAG, "loadUrl: failed");
    }
}
