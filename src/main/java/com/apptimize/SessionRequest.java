package com.apptimize;

import android.content.Context;

import java.util.Map;

/**
 * Keeps the device's pairing session alive while the resolver it is registered with gets answers: each
 * finished resolution renews the stored session for another hour.
 */
class SessionRequest implements ValueResolver.ResolverCallback {
    final Context context;

    SessionRequest(Context context) {
        this.context = context;
    }

    void register(ValueResolver resolver) {
        resolver.addCallback(this);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish(Map<String, String> attrs) {
        // The answers are not read: every finished resolution renews the session, and a cancel
        // renews nothing.
        DevicePairingManager.renewSession(context);
    }
}
