package com.apptimize;

/**
 * Logs, for each variant the evaluation walks, whether the user is enrolled and why: forced in by the
 * requested (allow) list, forced in by its force conditions, excluded by its targeting, or placed by
 * bucketing.
 */
class ExperimentBuilder extends AcceptAllFilter2 {
    private EnrollmentFilter enrollmentFilter;
    private SetMembershipFilter setFilter;
    private EnrollmentStateFilter stateFilter;

    ExperimentBuilder() {
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData variant) {
        // All three filters must be set through the static setters first; a missing one throws
        // NullPointerException.
        boolean enrolled = this.stateFilter.current();
        String reason;
        // The reasons are checked in this order, and the first one that applies wins.
        if (this.setFilter.hasIds()) {
            reason = this.setFilter.isEnabled() ? "requested" : "not requested";
        } else if (this.enrollmentFilter.isOverride()) {
            reason = "forced";
        } else if (!this.enrollmentFilter.isControl() || this.enrollmentFilter.isEnabled()) {
            reason = "not targeted";
        } else {
            reason = "bucketed";
        }
        ApptimizeLog.debugNoTrace(LogContext.VARIANTS, variant + (enrolled ? " enrolled (" : " not enrolled (") + reason + ")");
        // True: following EventFilter, the walker does not descend into the variant's children on
        // this visitor's behalf.
        return true;
    }

    /**
     * The setters return their argument so they can be used within an expression.
     */
    static EnrollmentFilter setEnrollmentFilter(ExperimentBuilder builder, EnrollmentFilter enrollmentFilter) {
        builder.enrollmentFilter = enrollmentFilter;
        return enrollmentFilter;
    }

    static SetMembershipFilter setSetFilter(ExperimentBuilder builder, SetMembershipFilter setFilter) {
        builder.setFilter = setFilter;
        return setFilter;
    }

    static EnrollmentStateFilter setStateFilter(ExperimentBuilder builder, EnrollmentStateFilter stateFilter) {
        builder.stateFilter = stateFilter;
        return stateFilter;
    }
}
