package com.apptimize;

/**
 * Thrown when a server response cannot be parsed.
 */
public class ParseFailure extends Exception {
    /**
     * The cause is kept, so the original parse error stays in the trace.
     */
    public ParseFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
