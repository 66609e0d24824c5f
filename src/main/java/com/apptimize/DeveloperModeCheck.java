package com.apptimize;

/**
 * A test for whether the app is likely to be run in developer mode.
 */
final class DeveloperModeCheck implements DeveloperModeSignals {

    final boolean mightBeDeveloperMode;

    DeveloperModeCheck(final boolean mightBeDeveloper) {
        mightBeDeveloperMode = mightBeDeveloper;
    }

    @Override
    public boolean isKnownDevice() {
        return HookManager.isKnownDevice();
    }

    @Override
    public boolean isPossiblyDeveloperMode() {
        return mightBeDeveloperMode;
    }
}
