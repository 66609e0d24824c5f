/*
 * Tracks the innermost ActionFilter event: map returns each one unchanged, so current() yields the
 * latest pushed filter, or null when none is pushed.
 */
package com.apptimize;

@SuppressWarnings("WeakerAccess")
class ActionIdentityFilter extends FilterBase<ActionFilter, ActionFilter>
{
    public ActionIdentityFilter()
    {
        super(ActionFilter.class, null);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected ActionFilter map(ActionFilter instance)
    {
        return instance;
    }
}
