package com.apptimize;

/**
 * Tracks the variant ({@link ExperimentData}) that encloses the current node.
 */
public class ExperimentIdentityFilter extends ConfigEntityIdentityFilter {
    public ExperimentData getCurrent() {
        // A null current passes the cast; a value of any other type throws ClassCastException.
        return (ExperimentData) current();
    }
}
