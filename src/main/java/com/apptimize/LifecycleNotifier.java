/*
 * Passes the app's activity lifecycle callbacks on to the registered activity listeners. On
 * Android O and later, it also passes the framework fragment callbacks of each created activity to
 * the object listeners. It remembers the currently resumed activity weakly, so a listener added
 * late is told of it at once. Both listener lists are copy-on-write, so adding a listener while a
 * callback loop runs does not disturb that loop.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities (and the framework fragments inside them) and tells its listeners. The
 * facade registers it with {@link Application#registerActivityLifecycleCallbacks}.
 */
public class LifecycleNotifier implements Application.ActivityLifecycleCallbacks {
    private final List<Application.ActivityLifecycleCallbacks> activityListeners = new CopyOnWriteArrayList<Application.ActivityLifecycleCallbacks>();
    private final List<ViewLifecycleCallbacks> objectListeners = new CopyOnWriteArrayList<ViewLifecycleCallbacks>();
    /**
     * Weak so a remembered activity can still be collected once it is gone; it holds null when no
     * activity is resumed.
     */
    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);

    public LifecycleNotifier() {
    }

    /** Registers the notifier with the application of the given context. */
    public static LifecycleNotifier register(Context context) {
        LifecycleNotifier notifier = new LifecycleNotifier();
        // Registration goes through the application context; if that is not an Application, the
        // notifier is returned unregistered and hears no callbacks.
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(notifier);
        }
        return notifier;
    }

    /** Adds an activity listener; if an activity is resumed now, the listener hears of it at once. */
    public void addListener(Application.ActivityLifecycleCallbacks listener) {
        activityListeners.add(listener);
        Activity activity = resumed.get();
        // Only the resume is replayed, not create or start, so a late listener learns which
        // activity is in front but none of its earlier events.
        if (activity != null) {
            listener.onActivityResumed(activity);
        }
    }

    public void addListener(ViewLifecycleCallbacks listener) {
        objectListeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // registerFragmentLifecycleCallbacks on the framework FragmentManager exists only from API
        // 26, so on older devices object listeners hear no fragment events; passing true also
        // covers fragments nested in child fragment managers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentCallbacks(), true);
        }
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Overwrites any earlier activity, so the most recently resumed one is remembered.
        resumed = new WeakReference<Activity>(activity);
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the remembered one, so a late pause of an older
        // activity, arriving after another resumed, does not wipe the current one.
        if (resumed.get() == activity) {
            resumed = new WeakReference<Activity>(null);
        }
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks listener : activityListeners) {
            listener.onActivityDestroyed(activity);
        }
    }

    /** Framework fragments, told to the object listeners. */
    @SuppressWarnings("deprecation")
    private class FragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
            // Only an Activity context is passed on; a fragment attached with any other context is
            // not reported.
            if (context instanceof Activity) {
                for (ViewLifecycleCallbacks listener : objectListeners) {
                    listener.onActivityVisible(f, (Activity) context);
                }
            }
        }

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            for (ViewLifecycleCallbacks listener : objectListeners) {
                listener.onViewVisible(f, v);
            }
        }

        /**
         * Fragment resume, pause and destroy reach the object listeners as attached, detached and
         * removed respectively.
         */
        @Override
        public void onFragmentResumed(FragmentManager fm, Fragment f) {
            for (ViewLifecycleCallbacks listener : objectListeners) {
                listener.onObjectAttached(f);
            }
        }

        @Override
        public void onFragmentPaused(FragmentManager fm, Fragment f) {
            for (ViewLifecycleCallbacks listener : objectListeners) {
                listener.onObjectDetached(f);
            }
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            for (ViewLifecycleCallbacks listener : objectListeners) {
                listener.onObjectRemoved(f);
            }
        }
    }
}
