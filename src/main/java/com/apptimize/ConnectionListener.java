package com.apptimize;

import java.net.HttpURLConnection;

public interface ConnectionListener<T> {
    void onConnected(T result, HttpURLConnection connection);

    void onRequest(HttpURLConnection connection);

    void onStart();

    void onFinish();
}
