package com.apptimize;

import java.util.Date;

/** An HTTP request of the app: its url, status code and duration (ms). */
public class HttpEvent extends Item2 {
    private final String url;
    private final int statusCode;
    private final long duration;

    /**
     * The id is a boxed Long, so null is accepted; duration is in milliseconds.
     */
    public HttpEvent(Long id, Date timestamp, String url, int statusCode, long duration) {
        super(id, timestamp);
        this.url = url;
        this.statusCode = statusCode;
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getDuration() {
        return duration;
    }
}
