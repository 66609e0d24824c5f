/*
 * Unchecked exception that can wrap a cause so it can be rethrown.
 */
package com.apptimize;

/**
 * A runtime exception wrapper.
 **/
public class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException() {
    }

    public WrappedRuntimeException(Throwable e) {
        super(e);
    }
}
