package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Loads a set of images into the disk cache ahead of use (on the cache's executor).
 */
class PrefetchTask extends CallCounter {
    final BitmapDiskCache cache;
    final List<URI> uris;

    PrefetchTask(BitmapDiskCache cache, Set<URI> uris) {
        this.cache = cache;
        // Copied when constructed, so changes to the set afterwards do not change what this run
        // loads.
        this.uris = new ArrayList<URI>(uris);
    }

    @Override
    public void run() {
        // Loaded one after another, in the order of the set's iteration.
        for (URI uri : uris) {
            cache.loadImage(uri);
        }
    }
}
