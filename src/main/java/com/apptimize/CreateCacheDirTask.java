package com.apptimize;

/**
 * Creates the directory of the image disk cache (on the cache's executor).
 */
class CreateCacheDirTask extends CallCounter {
    final BitmapDiskCache cache;

    CreateCacheDirTask(BitmapDiskCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        // This runs on the cache's executor, which keeps the file work off the caller's thread.
        cache.createCacheDir();
    }
}
