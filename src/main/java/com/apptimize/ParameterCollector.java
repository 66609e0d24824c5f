package com.apptimize;

/**
 * Collects the SDK parameters of the allocations ({@link NetworkEvent}) the user is enrolled in:
 * the state filter tells whether the walk is inside an enrolled part of the tree.
 */
class ParameterCollector extends AcceptAllFilter2 {
    private final ParameterBuilder params;
    private EnrollmentStateFilter stateFilter;

    ParameterCollector(ParameterBuilder params) {
        this.params = params;
    }

    @Override
    public boolean acceptNetworkEvent(NetworkEvent event) {
        // setStateFilter must run before the walk; the filter's current state decides whether this
        // allocation counts.
        if (this.stateFilter.current()) {
            this.params.apply(event.getParameters());
        }
        // Always true, so the walk goes on into every part of the tree.
        return true;
    }

    /**
     * Returns the filter so the caller can set it and use it in one expression.
     */
    static EnrollmentStateFilter setStateFilter(ParameterCollector collector, EnrollmentStateFilter stateFilter) {
        collector.stateFilter = stateFilter;
        return stateFilter;
    }
}
