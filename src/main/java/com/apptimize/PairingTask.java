package com.apptimize;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * The background pairing check of a {@link DevicePairingManager}: asks the server, through the manager's
 * API client, whether its cached pairing session was confirmed on the dashboard. A confirmed session
 * makes pairing active and tells the manager's listener.
 */
class PairingTask implements Runnable {
    static final String TAG = PairingTask.class.getSimpleName();

    /**
     * The address the pairing session is checked at (the session id is appended): the setup sets the
     * server's address from {@link ApptimizeOptions#getServerUrl()}; without one the check ends as a failed
     * request.
     */
    static volatile String checkUrl = "";

    final DevicePairingManager manager;

    PairingTask(DevicePairingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // started only with a cached session and an app key (DevicePairingManager.startSessionCheck)
        final String session = manager.cachedSession.get();
        // The flag is read right after this call, so only a listener that ran before fetchObject
        // returns counts for this run.
        manager.apiClient.fetchObject(checkUrl + session, null, new ConnectionListener<JSONObject>() {
            @Override
            public void onConnected(JSONObject result, HttpURLConnection connection) {
                // the server knows the session: it was confirmed on the dashboard
                manager.backgroundPending.set(true);
            }

            @Override
            public void onFailure(HttpURLConnection connection) {
                ApptimizeLog.debugNoTrace(TAG, "Pairing session not confirmed: " + session);
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onSkipped() {
                ApptimizeLog.debugNoTrace(TAG, "Offline: pairing not checked");
            }
        });
        // The flag is not cleared here: once it is set, every later run sets forceEnabled and
        // notifies the listener again.
        if (manager.backgroundPending.get()) {
            manager.forceEnabled.set(true);
            manager.notifyListener();
        }
    }
}
