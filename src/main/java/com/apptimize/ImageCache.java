package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Receives the images that {@link BitmapDiskCache} loads; {@code bitmap} is null when the load failed.
 */
public interface ImageCache {
    /**
     * Implementations must accept a null bitmap, which marks a failed load.
     */
    void put(URI uri, Bitmap bitmap);
}
