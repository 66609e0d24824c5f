/*
 * Re-entrant lock shared across processes, held as an exclusive lock on a file in the app's files
 * directory. The first acquire opens the file, blocks until the channel lock is granted and writes
 * the process id. Later acquires only raise a counter; release lowers it first and closes the
 * stream, freeing the lock, once it is zero. StrictMode disk writes are allowed only around each
 * file step.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ProcessLock extends CountedLock {
    private static final String tag;
    private final File file;
    private FileOutputStream stream;
    /**
     * Counts acquires beyond the first; two acquires set it to 1, so the first release lowers it
     * to 0 and the second closes the file.
     */
    private int lockCount;

    {
        lockCount = 0;
    }

    public ProcessLock(Context context, String name) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            file = new File(context.getFilesDir(), name);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    @Override
    public void acquire() {
        if (stream != null) {
            // already locked from the process
            ++lockCount;
            return;
        }
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Opening for output truncates the file, so it holds only the newest pid.
            stream = new FileOutputStream(file);
            stream.getChannel().lock();
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            final int pid = android.os.Process.myPid();
            writer.write(String.valueOf(pid));
            writer.flush();
        } catch (IOException | RuntimeException e) {
            closeAfterFailure();
            throw rethrow(e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // a failed lock leaves no stream behind, so the next acquire tries again
    private void closeAfterFailure() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
        stream = null;
    }

    @Override
    public void release() {
        if (stream == null) {
            // Release without a held stream only logs an error and returns.
            ApptimizeLog.error(CountedLock.logTag, tag);
            return;
        } else if (lockCount > 0) {
            // nested acquire within this process; only drop the count
            --lockCount;
            return;
        }
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            stream.close();
            stream = null;
        } catch (IOException e) {
            throw rethrow(e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged;
        // the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }

    static {
        // Builds the log message by XORing each char with k[i % 5]; position 7, for instance, uses
        // k[2].
        final char[] c = "".toCharArray();
        final char[] k = { 't', '{', 'v', '\007', '\020' };
        final int l = c.length, y = k.length;
        int i = 0, j;
        while (i < l) {
            j = k[i % y];
            c[i] = (char)((int)c[i] ^ j);
            i++;
        }
        tag = new String(c).intern();
    }
}
