/*
 * Walks a node tree depth-first, visiting each node before its children. Each accept method first
 * offers the node to the wrapped visitor. If the visitor returns false, the walker descends by
 * calling child.accept(this), which dispatches back into the matching accept method here. If the
 * visitor returns true, that node's subtree is skipped.
 */
package com.apptimize;

/**
 * Walks nodes for a {@link BaseNodeVisitor}: each node goes to the visitor, and its children are walked
 * only when the visitor did not handle it (returned false).
 */
public class EvaluatorVisitor implements EventFilter {
    private final BaseNodeVisitor visitor;

    public EvaluatorVisitor(BaseNodeVisitor visitor) {
        this.visitor = visitor;
    }

    private boolean walk(Message2 node, boolean handled) {
        if (!handled) {
            for (Message2 child : node.getChildren()) {
                child.accept(this);
            }
        }
        // Always true, whatever the visitor returned, so the visitor's answer only decides whether
        // this node's children are walked.
        return true;
    }

    @Override
    public boolean acceptActionEvent(ActionEvent event) {
        return walk(event, visitor.acceptActionEvent(event));
    }

    @Override
    public boolean acceptScreenEvent(TreeBranch event) {
        return walk(event, visitor.acceptScreenEvent(event));
    }

    @Override
    public boolean acceptClickEvent(ClickEvent event) {
        return walk(event, visitor.acceptClickEvent(event));
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent event) {
        return walk(event, visitor.acceptNetworkEvent(event));
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData event) {
        return walk(event, visitor.acceptExposureEvent(event));
    }

    @Override
    public boolean acceptCrashEvent(VariantRef event) {
        return walk(event, visitor.acceptCrashEvent(event));
    }

    @Override
    public boolean acceptLifecycleEvent(ExperimentFilter event) {
        return walk(event, visitor.acceptLifecycleEvent(event));
    }

    @Override
    public boolean acceptPerformanceEvent(PerformanceEvent event) {
        return walk(event, visitor.acceptPerformanceEvent(event));
    }
}
