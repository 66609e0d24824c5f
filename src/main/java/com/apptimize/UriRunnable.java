/*
 * Wraps one image load as a runnable: run asks the given BitmapDiskCache to load the stored URI.
 */
package com.apptimize;

import java.net.URI;

class UriRunnable extends CallCounter {
    final BitmapDiskCache cache;
    final URI uri;

    UriRunnable(BitmapDiskCache cache, URI uri) {
        this.cache = cache;
        this.uri = uri;
    }

    @Override
    public void run() {
        cache.loadImage(uri);
    }
}
