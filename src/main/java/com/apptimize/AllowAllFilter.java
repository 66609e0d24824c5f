package com.apptimize;

final class AllowAllFilter extends BaseFilter
{
    AllowAllFilter(final EventFilter eventFilter)
    {
        super(eventFilter);
    }

    @Override
    public boolean acceptsSession(final ClickEvent event)
    {
        return true;
    }

    @Override
    public boolean acceptsUser(final NetworkEvent experiment)
    {
        return true;
    }

    @Override
    public boolean acceptsScreen(final PerformanceEvent event)
    {
        return true;
    }
}
