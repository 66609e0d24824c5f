/*
 * Marks a config entity as enabled when its id is in a fixed set. The result is pushed per entity,
 * with false as the default.
 */
package com.apptimize;

import java.util.Set;

public class SetMembershipFilter extends FilterBase<ConfigEntity, Boolean>
{

    private final Set<Long> ids;

    public SetMembershipFilter(Set<Long> ids)
    {
        super(ConfigEntity.class, false);
        this.ids = ids;
    }

    public boolean isEnabled()
    {
        return current();
    }

    public boolean hasIds()
    {
        // ids must be non-null, and an empty set reports false here.
        return !ids.isEmpty();
    }

    @Override
    protected Boolean map(ConfigEntity instance)
    {
        return ids.contains(instance.getId());
    }
}
