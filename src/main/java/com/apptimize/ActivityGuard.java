package com.apptimize;

import android.app.Activity;

class ActivityGuard implements LifecycleHook
{
    private final ConfigCache guard;
    private final LifecycleHook delegate;

    public ActivityGuard(final ConfigCache guard, final LifecycleHook delegate)
    {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onFinish()
    {
        if (guard == null || !guard.isEnabled()) {
            delegate.onFinish();
            if (guard != null && guard.isEnabled()) {
                InterruptReporter.report();
            }
        }
    }

    @Override
    public void onActivityStarted(final Activity activity)
    {
        if (guard == null || !guard.isEnabled()) {
            delegate.onActivityStarted(activity);
            if (guard != null && guard.isEnabled()) {
                InterruptReporter.report();
            }
        }
    }
}
