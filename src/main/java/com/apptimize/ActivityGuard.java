/*
 * Wraps a LifecycleHook so that its callbacks are forwarded only while the ConfigCache is absent
 * or disabled; otherwise each call is dropped.
 */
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
    public void onEnterForeground()
    {
        if (guard == null || !guard.isEnabled()) {
            delegate.onEnterForeground();
            // The guard is checked again after the delegate returns, so InterruptReporter fires
            // only when the cache became enabled during the forwarded call.
            if (guard != null && guard.isEnabled()) {
                InterruptReporter.report();
            }
        }
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
        if (guard == null || !guard.isEnabled()) {
            delegate.onActivityPaused(activity);
            if (guard != null && guard.isEnabled()) {
                InterruptReporter.report();
            }
        }
    }
}
