/*
 * Overrides the base filter's bucketing, allocation and guarded-node pass-over checks so each
 * returns true for any argument, and keeps the other inherited behaviour.
 */
package com.apptimize;

final class AllowAllFilter extends BaseFilter
{
    AllowAllFilter(final EventFilter eventFilter)
    {
        super(eventFilter);
    }

    @Override
    public boolean passOverBucketing(final ClickEvent bucketing)
    {
        return true;
    }

    @Override
    public boolean passOverAllocation(final NetworkEvent allocation)
    {
        return true;
    }

    @Override
    public boolean passOverGuardedNode(final PerformanceEvent node)
    {
        return true;
    }
}
