package com.apptimize;

final class AcceptAllFilter extends BaseFilter
{
    AcceptAllFilter(final EventFilter eventFilter)
    {
        super(eventFilter);
    }

    @Override
    public boolean accepts(final TreeBranch event)
    {
        return true;
    }

    @Override
    public boolean acceptsExperiment(final ExperimentFilter experiment)
    {
        return true;
    }

    @Override
    public boolean acceptsScreen(final PerformanceEvent event)
    {
        return true;
    }
}
