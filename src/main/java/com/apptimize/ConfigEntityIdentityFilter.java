/*
 * Tracks the innermost ConfigEntity event: map returns each one unchanged, so current() yields the
 * latest pushed entity, or null when none is pushed.
 */
package com.apptimize;

@SuppressWarnings("WeakerAccess")
class ConfigEntityIdentityFilter extends FilterBase<ConfigEntity, ConfigEntity>
{
    public ConfigEntityIdentityFilter()
    {
        super(ConfigEntity.class, null);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    protected ConfigEntity map(ConfigEntity instance)
    {
        return instance;
    }
}
