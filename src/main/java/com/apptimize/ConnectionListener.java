/*
 * Callbacks for a typed result with its connection, a failed connection, or two argument-free
 * outcomes.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface ConnectionListener<T> {
    void onConnected(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);

    void onNotModified();

    void onSkipped();
}
