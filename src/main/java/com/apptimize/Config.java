package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the configuration documents that the server sends as JSON objects.
 */
public class Config {
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Reads the whole stream and parses it as one JSON object.
     */
    public JSONObject parseJson(InputStream stream) throws ParseFailure {
        String text;
        try {
            // The whole body is buffered. The stream is not closed here.
            text = new String(DataUtils.readAll(stream), CHARSET);
        } catch (IOException e) {
            // Read errors and syntax errors both surface as ParseFailure, with the cause kept.
            throw new ParseFailure(e.getMessage(), e);
        }
        try {
            // The top level must be an object, so a JSON array or empty text fails.
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ParseFailure(e.getMessage(), e);
        }
    }
}
