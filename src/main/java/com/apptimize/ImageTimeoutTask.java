package com.apptimize;

import java.net.URI;

/**
 * Gives up on an image asked of the editor when no reply came in time: the image counts as failed.
 */
class ImageTimeoutTask implements Runnable {
    final TextUtils2 owner;
    private final URI uri;

    ImageTimeoutTask(TextUtils2 owner, URI uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        // Only the caller that removes the entry delivers, so a URI already handled is not
        // delivered twice.
        if (owner.timeouts.remove(uri) != null) {
            owner.deliver(uri, null);
        }
    }
}
