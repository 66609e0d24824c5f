package com.apptimize;

import java.util.HashSet;

/**
 * The names of the view properties that take a drawable: the images of a visual change are found
 * in the values of these properties. The drawable bindings (ContextBindings, Constants) register under these names.
 */
class SchemeSet extends HashSet<String> {
    static final String BACKGROUND = "background";
    static final String IMAGE_DRAWABLE = "imageDrawable";
    static final String FOREGROUND = "foreground";

    /**
     * The set stays mutable: a caller can still add or remove names after construction.
     */
    SchemeSet() {
        add(BACKGROUND);
        add(IMAGE_DRAWABLE);
        add(FOREGROUND);
    }
}
