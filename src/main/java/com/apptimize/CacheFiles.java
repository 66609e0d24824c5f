package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * The small marker files that the crash guard ({@link ConfigCache}) reads at start: each holds one message and
 * is dated by its modification time. They live in their own directory under the app's cache directory.
 */
public final class CacheFiles {
    private static final String TAG = CacheFiles.class.getSimpleName();
    private static final String DIRECTORY = "sdk_cache";
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private CacheFiles() {
    }

    /**
     * The directory of the cache files (created if needed).
     */
    public static File getDirectory(Context context) {
        // A directory of their own keeps these files apart from the rest of the app's cache.
        File directory = new File(context.getCacheDir(), DIRECTORY);
        if (!directory.exists()) {
            // The result of mkdirs is not checked; if it fails, reads find no file and return
            // null.
            directory.mkdirs();
        }
        return directory;
    }

    public static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    /**
     * Reads an entry and deletes its file, so that each entry is seen once. Null when there is none.
     */
    public static DatedMessage readEntry(Context context, ParseContext parseContext, String name) {
        return read(context, parseContext, name, true);
    }

    /**
     * Reads an entry and keeps its file. Null when there is none.
     */
    public static DatedMessage readSecondaryEntry(Context context, ParseContext parseContext, String name) {
        return read(context, parseContext, name, false);
    }

    private static DatedMessage read(Context context, ParseContext parseContext, String name, boolean delete) {
        // Reads can run on the main thread at start, so StrictMode is relaxed here and restored in
        // finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        InputStream in = null;
        try {
            File file = getFile(context, name);
            // A missing entry, or a directory of that name, gives null.
            if (!file.isFile()) {
                return null;
            }
            // The date comes from the modification time, taken before the file can be deleted.
            Date timestamp = new Date(file.lastModified());
            in = new FileInputStream(file);
            String message = new String(DataUtils.readAll(in), CHARSET);
            if (delete) {
                // Deleted only after a full read. If the delete fails, the entry is read again
                // next time.
                file.delete();
            }
            return DatedMessage.create(timestamp, message);
        } catch (IOException e) {
            // Read errors are reported and give null, like a missing entry.
            parseContext.getEventReporter().logWarning(TAG, e.toString(), ErrorUtils.stackTraceOf(e));
            return null;
        } finally {
            closeQuietly(in);
            // Restores the caller's policy even when the read fails.
            StrictMode.setThreadPolicy(policy);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
