package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Holds the configuration ({@link NodeHolder}: tree, user, session, enrolled/requested ids) that
 * {@link LogContext} evaluates. {@link LogContext} has two: the local store, fed with the trees fetched
 * from the server, and the remote store, holding the preview/pairing state set from the dashboard.
 * With a file the holder is kept on disk as JSON, so it survives a restart; without, in memory only.
 */
public class LocalStore {
    private static final String TAG = LocalStore.class.getSimpleName();

    private final File file;
    private final ParseContext context;
    private final boolean overrides;
    private NodeHolder holder;
    /**
     * Tells "not read yet" apart from "read and found nothing". A null holder with loaded set is
     * not read again until refresh().
     */
    private boolean loaded;

    /**
     * @param file      where the holder is kept, or null for memory only
     * @param context   used to parse the stored holder
     * @param overrides whether what this store holds overrides the normal configuration (the preview store)
     */
    public LocalStore(File file, ParseContext context, boolean overrides) {
        this.file = file;
        this.context = context;
        this.overrides = overrides;
    }

    /** The holder saved last, or null. */
    public synchronized NodeHolder load() {
        // The file is read at most once between refreshes. A missing or unreadable file is cached
        // as null.
        if (!loaded) {
            holder = readFile();
            loaded = true;
        }
        return holder;
    }

    /** Keeps the holder, and writes it to the file. */
    public synchronized void save(NodeHolder nodeHolder) {
        holder = nodeHolder;
        // The saved holder is returned by later loads without rereading the file, even if the
        // write below failed.
        loaded = true;
        writeFile(nodeHolder);
    }

    /** Drops what is held in memory: the next {@link #load()} reads the file again (what another part wrote there). */
    public synchronized void refresh() {
        holder = null;
        loaded = false;
    }

    /** Writes what is held now to the file. */
    public synchronized void commit() {
        // After refresh() this reads the file and writes the same content back. A null holder
        // deletes the file.
        writeFile(load());
    }

    /**
     * Needs no lock, because overrides is final.
     */
    public boolean hasOverrides() {
        return overrides;
    }

    private NodeHolder readFile() {
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            String text = new String(DataUtils.readAll(in), "UTF-8");
            return NodeHolder.fromJson(new JSONObject(text), context);
        } catch (Exception e) {
            // Any read or parse failure, including a bad tree, is logged and treated as nothing
            // saved.
            ApptimizeLog.warningNoTraceThrowable(TAG, file.getPath(), e);
            return null;
        } finally {
            close(in);
        }
    }

    private void writeFile(NodeHolder nodeHolder) {
        if (file == null) {
            return;
        }
        if (nodeHolder == null) {
            // Saving null removes the file, so a reload after refresh() also gives null.
            file.delete();
            return;
        }
        OutputStream out = null;
        try {
            if (file.getParentFile() != null) {
                // Creates the missing directories on first write.
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(nodeHolder.toJson().toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // A failed write is only logged; the holder kept in memory is unchanged.
            ApptimizeLog.warningNoTraceThrowable(TAG, file.getPath(), e);
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                // A failure on close is ignored, so it never hides the result of the read or
                // write.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
