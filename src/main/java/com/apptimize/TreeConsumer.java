package com.apptimize;

/**
 * Takes the configuration tree carried by an action event ({@link EventForwarder}'s delegate).
 */
public interface TreeConsumer {
    void accept(TreeNode tree);
}
