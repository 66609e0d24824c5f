package com.apptimize;

import android.app.Fragment;

/**
 * Gives the index that tells apart the app objects of one class in an activity: for a fragment, the id
 * of the container it was added to.
 */
public class EngagementSync {
    public EngagementSync() {
    }

    /**
     * Only the platform Fragment class, which is deprecated, is recognized here.
     */
    @SuppressWarnings("deprecation")
    public Integer lookup(Object object) {
        if (object instanceof Fragment) {
            int id = ((Fragment) object).getId();
            // An id of 0 means the fragment has no container id, so there is no index.
            return id != 0 ? Integer.valueOf(id) : null;
        }
        return null;
    }
}
