package com.apptimize;

/**
 * Signals that the app may be running in a developer's hands.
 */
interface DeveloperModeSignals {

    boolean isKnownDevice();

    boolean isPossiblyDeveloperMode();
}
