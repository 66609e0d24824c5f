package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request of the {@link ApiClient}: where it goes, how it is named in the logs, the optional
 * last-modified value sent as the conditional header, the optional body (a POST when set), and how the
 * response body is read.
 */
abstract class Request<T> {
    /**
     * The fields are package-private and set by whoever builds the request; none is checked here.
     */
    String url;
    String name;
    String header;
    String body;

    /**
     * Reads the response body of a successful request.
     */
    public abstract T parse(InputStream stream) throws IOException;
}
