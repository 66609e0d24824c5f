package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Told of the lifecycle of the app objects that own a part of an activity's views (fragments).
 */
public interface ViewLifecycleCallbacks {
    /** The object was paused. */
    void onObjectDetached(Object object);

    /** The object was destroyed. */
    void onObjectRemoved(Object object);

    /** The object was attached to this activity. */
    void onActivityVisible(Object object, Activity activity);

    /** The object was resumed: it shows. */
    void onObjectAttached(Object object);

    /** The object created its view. */
    void onViewVisible(Object object, View view);
}
