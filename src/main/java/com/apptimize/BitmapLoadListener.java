package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Where {@link BitmapDiskCache} hands each image it loaded (null when it could not): on to the
 * image loader.
 */
class BitmapLoadListener implements ImageCache {
    final TextUtils2 owner;

    BitmapLoadListener(TextUtils2 owner) {
        this.owner = owner;
    }

    @Override
    public void put(URI uri, Bitmap bitmap) {
        // The bitmap is null when loading failed; the owner receives it as it is.
        owner.deliver(uri, bitmap);
    }
}
