package com.apptimize;

/**
 * Tracks the variant ({@link ExperimentData}) that encloses the current node.
 */
public class ExperimentIdentityFilter extends ConfigEntityIdentityFilter {
    public ExperimentData getCurrent() {
        ConfigEntity current = current();
        return current instanceof ExperimentData ? (ExperimentData) current : null;
    }
}
