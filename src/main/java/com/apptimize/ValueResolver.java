package com.apptimize;

public interface ValueResolver
{
    ResolvedValue resolve(final ValueKey key);
}
