package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener of a synchronous request ({@link ApiClient#fetchConnection}): keeps the connection of the
 * response so that the caller can read its status and headers. A 304 or a skipped request leaves the
 * reference empty; a failed request is kept only when the options ask for it.
 */
class ConnectionCapture implements ConnectionListener<String> {
    private final AtomicReference<HttpURLConnection> target;
    private final RequestOptions options;

    // the client is passed by ApiClient.fetchConnection; nothing here needs it
    ConnectionCapture(ApiClient client, AtomicReference<HttpURLConnection> target, RequestOptions options) {
        this.target = target;
        this.options = options;
    }

    @Override
    public void onConnected(String result, HttpURLConnection connection) {
        target.set(connection);
    }

    @Override
    public void onRequest(HttpURLConnection connection) {
        if (options != null && options.keepFailedConnection) {
            target.set(connection);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}
