package com.apptimize;

import java.util.Map;

/**
 * Tells a {@link DevicePairingManager} when the resolver it is attached to has finished, so that it checks
 * the pairing again.
 */
class SessionObserver implements ValueResolver.ResolverCallback {
    final DevicePairingManager manager;

    SessionObserver(DevicePairingManager manager) {
        this.manager = manager;
    }

    /**
     * A cancelled resolution does nothing; only onFinish makes the manager retry.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish(Map<String, String> attrs) {
        manager.retryCheck();
    }
}
