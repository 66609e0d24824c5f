package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The image loader's index of the images kept on disk by {@link BitmapDiskCache}, in order of last use.
 * At the end of each batch of loads the least recently used files beyond {@link #MAX_ENTRIES} are deleted.
 */
class DiskCacheIndex implements CacheIndex {
    static final int MAX_ENTRIES = 100;

    final TextUtils2 owner;
    // Access-ordered: the eldest entry is the least recently used.
    private final LinkedHashMap<URI, Boolean> entries = new LinkedHashMap<>(16, 0.75f, true);

    DiskCacheIndex(TextUtils2 owner) {
        this.owner = owner;
    }

    /** The image was loaded (from disk or the network); it is indexed if it is on disk now. */
    @Override
    public synchronized void markLoaded(URI uri) {
        // Only images with a file on disk are indexed, so eviction always has a file to delete.
        if (fileFor(uri).exists()) {
            entries.put(uri, Boolean.TRUE);
        }
    }

    @Override
    public synchronized boolean contains(URI uri) {
        // containsKey does not count as a use in access order; only get and put move an entry.
        if (entries.containsKey(uri)) {
            return true;
        }
        // A file left from an earlier run is adopted into the index on its first lookup.
        if (fileFor(uri).exists()) {
            entries.put(uri, Boolean.TRUE);
            return true;
        }
        return false;
    }

    /** The image is in use: it becomes the most recently used. */
    @Override
    public synchronized void touch(URI uri) {
        // The get counts as a use, so it moves a known entry to the most recently used end.
        if (entries.get(uri) == null && fileFor(uri).exists()) {
            entries.put(uri, Boolean.TRUE);
        }
    }

    /** Writes the image's bytes to the disk cache and indexes it. */
    synchronized void store(URI uri, byte[] bytes) {
        // Indexed once the write returns; the file's existence is not checked here.
        owner.downloader.writeToDisk(uri, bytes);
        entries.put(uri, Boolean.TRUE);
    }

    /** Deletes the least recently used images beyond the limit. */
    void finishBatch() {
        List<URI> evicted = new ArrayList<>();
        synchronized (this) {
            Iterator<URI> eldest = entries.keySet().iterator();
            // Victims are collected first, because removing from the map while iterating its key
            // set would throw. Example: 103 entries give 3 evictions.
            while (entries.size() - evicted.size() > MAX_ENTRIES && eldest.hasNext()) {
                evicted.add(eldest.next());
            }
            for (URI uri : evicted) {
                entries.remove(uri);
            }
        }
        // Files are deleted outside the lock, so disk work does not block other index calls. An
        // image still in the drawable cache keeps its file.
        for (URI uri : evicted) {
            if (!owner.drawableCache.containsKey(uri)) {
                fileFor(uri).delete();
            }
        }
    }

    private File fileFor(URI uri) {
        // Slashes become underscores, so the whole URI is a single file name in the cache
        // directory.
        return new File(BitmapDiskCache.getCacheDir(owner.downloader.context), uri.toString().replace('/', '_'));
    }
}
