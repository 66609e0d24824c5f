package com.apptimize;

/**
 * Switches for debugging the library itself. They are plain static fields, all off by default;
 * a debug build or a test may set them.
 */
public class DebugFlags {
    /** Log every message under its own tag, whatever the log level. */
    public static boolean debugLogging = false;
    /** Also log the message and stack of the errors recorded as diagnostics events. */
    public static boolean verbose = false;
    /** Check that dispatched work runs on the expected thread. */
    public static boolean threadChecks = false;
    /** Also log the skippable errors met while applying view properties. */
    public static boolean enabled = false;
    /** When positive, counts down reads of the package info; the read that reaches 0 fails. */
    public static int packageInfoFailureCountdown = 0;
    /** Keep the default config file in the app's files directory. */
    public static boolean putDefaultFileInAppDirectory = false;
    /** Rollout state forced over the stored one, UNSET for none. */
    public static RolloutState forcedState = RolloutState.UNSET;
    /** Add a description of each view to the view-tree snapshot. */
    public static boolean includeDescription = false;
    /** Record the methods called on tracked views. */
    public static boolean recordMethods = false;
}
