package com.apptimize;

import java.util.HashSet;

/**
 * A set of keys that are let through (see {@link LifecycleWatcher#allowedKeys}); empty when made.
 */
class AllowedKeySet extends HashSet<String> {

    /**
     * Adds nothing, so the set stays empty until keys are put in.
     */
    AllowedKeySet() {
    }
}
