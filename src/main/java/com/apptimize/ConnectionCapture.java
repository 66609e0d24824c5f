package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener of a synchronous request ({@link ApiClient#fetchConnection}): keeps the connection of the
 * response so that the caller can read its status and headers. A 304 or a skipped request leaves the
 * reference empty, and so does a failed request.
 */
class ConnectionCapture implements ConnectionListener<String> {
    private final AtomicReference<HttpURLConnection> target;

    // the client and the options are passed by ApiClient.fetchConnection; nothing here needs them
    ConnectionCapture(ApiClient client, AtomicReference<HttpURLConnection> target, RequestOptions options) {
        this.target = target;
    }

    @Override
    public void onConnected(String result, HttpURLConnection connection) {
        // Only the connection is kept and the body string is dropped. The caller reads the status
        // and headers from it after the call returns.
        target.set(connection);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSkipped() {
    }
}
