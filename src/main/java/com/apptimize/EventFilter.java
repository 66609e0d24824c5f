package com.apptimize;

/**
 * Visitor over the eight kinds of experiment-tree nodes.
 * <p>
 * Each method returns whether the visitor has handled the node: {@code true} means the walker must
 * not descend into the node's children on the visitor's behalf, {@code false} means it does.
 * {@link EvaluatorVisitor} (the walker of {@link BaseNodeVisitor}s) follows that answer;
 * {@link BaseFilter} walks every node its hooks admit and only passes them to its visitor.
 */
public interface EventFilter {
    /**
     * The parameter type names the node kind: a node's accept(filter) calls its one matching
     * method, as ExperimentData does with acceptExposureEvent.
     */
    boolean acceptActionEvent(ActionEvent event);

    boolean acceptScreenEvent(TreeBranch event);

    boolean acceptClickEvent(ClickEvent event);

    boolean acceptNetworkEvent(NetworkEvent event);

    boolean acceptExposureEvent(ExperimentData event);

    boolean acceptCrashEvent(VariantRef event);

    boolean acceptLifecycleEvent(ExperimentFilter event);

    boolean acceptPerformanceEvent(PerformanceEvent event);
}
