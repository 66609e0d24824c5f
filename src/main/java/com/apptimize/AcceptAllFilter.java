/*
 * Overrides three of the base filter's pass-over checks so that every branch, entry and guarded
 * node gets true, whatever the argument.
 */
package com.apptimize;

final class AcceptAllFilter extends BaseFilter
{
    AcceptAllFilter(final EventFilter eventFilter)
    {
        super(eventFilter);
    }

    @Override
    public boolean passOverBranch(final TreeBranch branch)
    {
        return true;
    }

    @Override
    public boolean passOverEntry(final ExperimentFilter entry)
    {
        return true;
    }

    @Override
    public boolean passOverGuardedNode(final PerformanceEvent node)
    {
        return true;
    }
}
