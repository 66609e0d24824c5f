package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks experiment-tree nodes for a visitor, keeping per-node state filters ({@link FilterBase}) in step.
 * <p>
 * For each node, it pushes the state of every filter (in the order they were added), passes the node to
 * its visitor, walks the node's children, then pops the filters in reverse order. The visitor's answers are
 * returned but do not stop the walk.
 * <p>
 * The hooks say, like the visitor's answers, whether a node is already handled: when the hook of a node's
 * kind returns true, the walk passes over that node and everything below it. They return false by default;
 * groups ({@link ActionEvent}), variants ({@link ExperimentData}) and items ({@link VariantRef}) have none.
 */
public abstract class BaseFilter implements EventFilter {
    private final EventFilter filter;
    /**
     * Order matters: filters are entered in insertion order and left in reverse, so nested state
     * unwinds like a stack.
     */
    private final List<FilterBase<?, ?>> filters = new ArrayList<FilterBase<?, ?>>();

    public BaseFilter(EventFilter filter) {
        this.filter = filter;
    }

    /** Adds a state filter; returns this filter. */
    public BaseFilter addFilter(FilterBase<?, ?> stateFilter) {
        filters.add(stateFilter);
        return this;
    }

    public boolean passOverBranch(TreeBranch branch) {
        return false;
    }

    public boolean passOverEntry(ExperimentFilter entry) {
        return false;
    }

    public boolean passOverGuardedNode(PerformanceEvent node) {
        return false;
    }

    public boolean passOverBucketing(ClickEvent bucketing) {
        return false;
    }

    public boolean passOverAllocation(NetworkEvent allocation) {
        return false;
    }

    /** Called when the walk enters a node, before the visitor sees it. */
    protected void enter(Message2 node) {
        // Every filter sees every node; pushIfMatch decides whether this node changes its state.
        for (FilterBase<?, ?> stateFilter : filters) {
            stateFilter.pushIfMatch(node);
        }
    }

    /** Called when the walk leaves a node, after its children. */
    protected void leave(Message2 node) {
        // Reverse order mirrors enter, so each filter is popped before the filters added earlier.
        for (int i = filters.size() - 1; i >= 0; i--) {
            filters.get(i).popIfMatch(node);
        }
    }

    private boolean walk(Message2 node, boolean handled) {
        // Children go through accept, so their own hooks and enter/leave calls run too.
        for (Message2 child : node.getChildren()) {
            child.accept(this);
        }
        // Leave runs after all children, so the filters keep this node's state while its whole
        // subtree is walked.
        leave(node);
        // This is the visitor's answer for this node, taken before its children; their answers do
        // not change it.
        return handled;
    }

    @Override
    public boolean acceptActionEvent(ActionEvent event) {
        // Groups have no hook, so they are always entered and walked.
        enter(event);
        return walk(event, filter.acceptActionEvent(event));
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch event) {
        // A passed-over node returns true without enter or leave, so the filter stacks stay
        // balanced.
        if (passOverBranch(event)) {
            return true;
        }
        enter(event);
        return walk(event, filter.acceptScreenEvent(event));
    }

    @Override
    public boolean acceptClickEvent(ClickEvent event) {
        if (passOverBucketing(event)) {
            return true;
        }
        enter(event);
        return walk(event, filter.acceptClickEvent(event));
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent event) {
        if (passOverAllocation(event)) {
            return true;
        }
        enter(event);
        return walk(event, filter.acceptNetworkEvent(event));
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData event) {
        enter(event);
        return walk(event, filter.acceptExposureEvent(event));
    }

    @Override
    public boolean acceptCrashEvent(VariantRef event) {
        enter(event);
        return walk(event, filter.acceptCrashEvent(event));
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter event) {
        if (passOverEntry(event)) {
            return true;
        }
        enter(event);
        return walk(event, filter.acceptLifecycleEvent(event));
    }

    @Override
    public boolean acceptPerformanceEvent(PerformanceEvent event) {
        if (passOverGuardedNode(event)) {
            return true;
        }
        enter(event);
        return walk(event, filter.acceptPerformanceEvent(event));
    }
}
