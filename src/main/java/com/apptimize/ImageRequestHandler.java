package com.apptimize;

import java.net.URI;

/**
 * Asks the connected editor for an image that only the editor has. The reply comes back through
 * {@link TextUtils2#handleJsonResponse}.
 */
public interface ImageRequestHandler {
    /** Whether an editor is connected that can answer. */
    boolean isAvailable();

    /**
     * Returns without waiting; ImageTimeoutTask gives up if no reply comes.
     */
    void requestImage(URI uri);
}
