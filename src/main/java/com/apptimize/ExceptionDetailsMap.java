package com.apptimize;

import java.util.HashMap;

/**
 * The attributes of a diagnostics event that reports a failure: the exception's class, its
 * message and its (encrypted) stack trace.
 */
class ExceptionDetailsMap extends HashMap<String, Object> {
    final EventDispatcher dispatcher;

    ExceptionDetailsMap(EventDispatcher dispatcher, Exception exception) {
        this.dispatcher = dispatcher;
        // A null exception leaves the map empty.
        if (exception != null) {
            put("exception", exception.getClass().getName());
            // A null message is stored as the text "null".
            put("message", String.valueOf(exception.getMessage()));
            put("stack", DataUtils.encrypt(ErrorUtils.stackTraceOf(exception)));
        }
    }
}
