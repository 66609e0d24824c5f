package com.apptimize;

import java.net.URI;

/**
 * Index of the images held in the disk cache ({@link BitmapDiskCache}).
 */
public interface CacheIndex {
    /** The image of this URI was loaded (from disk or network, successfully or not). */
    void markLoaded(URI uri);

    /** Whether the index holds this URI. */
    boolean contains(URI uri);

    /** The image of this URI is in use: keep it. */
    void touch(URI uri);
}
