package com.apptimize;

/**
 * A grouping node of the tree; the only kind is {@link TreeBranch}.
 */
public abstract class ActionFilter implements Message2 {
}
