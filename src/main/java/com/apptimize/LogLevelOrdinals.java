/*
 * Builds a lookup from each LogLevel constant's ordinal to a fixed case number, 1 for VERBOSE
 * through 5 for ERROR, while unlisted constants map to 0.
 */
package com.apptimize;

// Maps log level ordinals to switch case indices.
class LogLevelOrdinals
{
    static final int[] caseIndex = new int[ApptimizeOptions.LogLevel.values().length];

    static
    {
        // Each assignment sits in its own try, so a constant absent from the enum at runtime
        // leaves only its entry at 0 instead of failing class initialization.
        try
        {
            caseIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            caseIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            caseIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            caseIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            caseIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        }
        catch (NoSuchFieldError ignored)
        {
        }
    }
}
