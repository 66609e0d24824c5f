/*
 * Decides for each Event whether the user counts as enrolled, combining its inherited value with
 * three collaborating filters. Those filters must be installed through the static setters before
 * map runs. Later rules in map override earlier ones.
 */
package com.apptimize;

class EnrollmentStateFilter extends FilterBase<Event, Boolean>
{
    private EnrollmentFilter enrollmentFilter;
    private ExperimentVariantFilter variantFilter;
    private SetMembershipFilter setFilter;

    public EnrollmentStateFilter()
    {
        super(Event.class, true);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    protected Boolean map(Event value)
    {
        // With a non-empty id set, config entities take the set filter's innermost value and skip
        // every other rule.
        if (setFilter.hasIds() && value instanceof ConfigEntity)
        {
            return setFilter.isEnabled();
        }
        boolean enrolled = current();
        if (!enrollmentFilter.isControl())
        {
            enrolled = false;
        }
        if (value instanceof NetworkEvent && !variantFilter.current())
        {
            enrolled = false;
        }
        // Override and set membership come last, so they force true even after the control or
        // variant checks cleared it.
        if (enrollmentFilter.isOverride())
        {
            enrolled = true;
        }
        if (setFilter.current())
        {
            enrolled = true;
        }
        return enrolled;
    }

    /**
     * Returns the filter it installs so the call can sit inside an assignment.
     */
    static ExperimentVariantFilter setVariantFilter(EnrollmentStateFilter filter, ExperimentVariantFilter variantFilter)
    {
        filter.variantFilter = variantFilter;
        return variantFilter;
    }

    static EnrollmentFilter setEnrollmentFilter(EnrollmentStateFilter filter, EnrollmentFilter enrollmentFilter)
    {
        filter.enrollmentFilter = enrollmentFilter;
        return enrollmentFilter;
    }

    static SetMembershipFilter setSetFilter(EnrollmentStateFilter filter, SetMembershipFilter setFilter)
    {
        filter.setFilter = setFilter;
        return setFilter;
    }
}
