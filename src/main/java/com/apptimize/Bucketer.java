package com.apptimize;

import java.util.Stack;

/**
 * A tree walker that also keeps the current bucket: on entering a bucketing node ({@link ClickEvent}) it
 * takes the node's bucket for its (scope, key) pair, on leaving it returns to the enclosing one.
 * Outside any bucketing node the index is -1, which lies in no allocation range.
 */
public abstract class Bucketer extends BaseFilter {
    private final String scope;
    private final String key;
    private final Stack<Integer> buckets = new Stack<Integer>();

    protected Bucketer(EventFilter filter, String scope, String key) {
        super(filter);
        this.scope = scope;
        this.key = key;
    }

    /** The current bucket index of the given walker. */
    static int index(Bucketer bucketer) {
        return bucketer.buckets.isEmpty() ? -1 : bucketer.buckets.peek();
    }

    @Override
    protected void enter(Message2 node) {
        if (node instanceof ClickEvent) {
            // Pushed before super.enter so the state filters see this node's bucket.
            buckets.push(((ClickEvent) node).getBucket(scope, key));
        }
        super.enter(node);
    }

    @Override
    protected void leave(Message2 node) {
        // Popped after super.leave, mirroring enter, so the filters leave while this bucket is
        // still current.
        super.leave(node);
        if (node instanceof ClickEvent) {
            buckets.pop();
        }
    }
}
