/*
 * Base for actions run on an activity, each named once at construction through Internals.nameOf.
 */
package com.apptimize;

import android.app.Activity;

public abstract class ActivityAction implements NamedItem {
    public String getName() { return name; }
    String name = Internals.nameOf(this);

    public abstract void onActivity(Activity activity);
}
