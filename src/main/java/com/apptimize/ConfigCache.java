/*
 * Decides when this instance starts whether it should be active, and what id state to report, from
 * cached files and stored preferences. The constructor reads a primary and a secondary dated
 * entry, an optional id from a per-id cache file, and two preference-backed id sets. From these it
 * derives storedId, listed, flagged and enabled. Later, applyRemoteConfig can enable the instance
 * when the remote config names the current id. log prefixes and forwards messages only while the
 * instance is enabled. reportState sends the gathered state as events, and preference access and
 * the enabled flag go through synchronized methods.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigCache
{
    /**
     * Table of text fetched only by index, used as preference keys, file name parts, log text and
     * event attribute names; reordering entries changes every lookup.
     */
    private static final String[] STRINGS = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };
    
    /**
     * Null whenever the constructor returns early, so readStoredId, writeStoredId and
     * clearStoredId depend on the constructor having taken its full path.
     */
    private final File cacheFile;
    
    // Whether or not our id has been blacklisted.
    private final boolean listed;
    
    /**
     * Dated entries read in the constructor; either may be null, and reportState drops
     * primaryEntry once it has been reported.
     */
    DatedMessage primaryEntry;
    DatedMessage secondaryEntry;
    
    
    /**
     * Id read from the cache file, or replaced by a fixed marker when the primary entry's content
     * or the entry timing matches; stays null when none applies.
     */
    private String storedId;
    
    /**
     * Empty unless a lookup succeeded; it selects between the plain and the per-process form of
     * every file name.
     */
    private String processName;
    
    private static final String logTag = ConfigCache.class.getSimpleName();
    
    private final Context applicationContext;
    
    /**
     * Read and written under this instance's lock by the synchronized accessors; set true on the
     * early constructor paths, otherwise copied from flagged.
     */
    private boolean enabled;
    private final boolean persistent;
    
    /**
     * True when the current id is in the stored flagged set or a remote config lists it; it
     * chooses the first log prefix.
     */
    private boolean flagged;
    
    // XOR-decodes an embedded string with a five-value repeating key.
    private static String decode(String encoded) {
        // Each character is XORed with the key picked by its position modulo 5, so position 7 uses
        // the index-2 key; applying the same pass twice restores the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
    
    /**
     * Both early paths leave cacheFile null and enabled true without touching disk; only the full
     * path reads files and preferences, and every path must assign each final field.
     */
    public ConfigCache(final Context context, final ParseContext parseContext, boolean ignoreProcess, boolean persistent)
    {
        processName = "";
        primaryEntry = null;
        secondaryEntry = null;
        storedId = null;
        enabled = false;
        flagged = false;
        
        applicationContext = context.getApplicationContext();
        this.persistent = persistent;
        
        if (!persistent && !ignoreProcess) {
            cacheFile = null;
            listed = false;
            storedId = null;
            flagged = false;
            enabled = true;
            return;
        }
        // Below Android M the cache is skipped and a warning is logged instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cacheFile = null;
            listed = false;
            storedId = null;
            flagged = false;
            enabled = true;
            Apptimize.logWarning(STRINGS[29]);
            return;
        }
        
        // Assign process name based off current pid
        if (ignoreProcess) {
            // Scans running processes for the entry whose pid matches this one; any exception,
            // such as a null process list, leaves the name empty so the plain file names are used.
            try {
                int pid = android.os.Process.myPid();
                final ActivityManager manager = (ActivityManager)context.getSystemService(STRINGS[28]);
                for (final ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid != pid) {
                        continue;
                    }
                    processName = processInfo.processName;
                    break;
                }
            } catch (Exception e) {
                // Keep the empty process name when the lookup fails.
            }
        }
        
        // Entries are read only after the process name is settled, because the file names depend
        // on it.
        primaryEntry = CacheFiles.readEntry(context, parseContext, getPrimaryFileName());
        if (primaryEntry != null) {
            ApptimizeLog.debugNoTrace(ConfigCache.logTag, STRINGS[35] + primaryEntry.getTimestamp().getTime() + " " + primaryEntry.getTimestamp() + STRINGS[27] + primaryEntry.getMessage());
        }
        
        secondaryEntry = CacheFiles.readSecondaryEntry(context, parseContext, getSecondaryFileName());
        if (secondaryEntry != null) {
            ApptimizeLog.debugNoTrace(ConfigCache.logTag, STRINGS[33] + secondaryEntry.getTimestamp().getTime() + " " + secondaryEntry.getTimestamp());
        }
        
        
        // Allow disk reads on this thread while the cache file is read.
        StrictMode.ThreadPolicy existingPolicy = StrictMode.allowThreadDiskReads();
        // The finally block restores the previous thread policy even if reading throws.
        try {
            // Grab our storedId
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            storedId = readStoredId();
        } finally {
            StrictMode.setThreadPolicy(existingPolicy);
        }
        primaryCheck:
        {
            // A stored id is added to the known ids and its file deleted, so each stored id is
            // consumed by the first start that finds it.
            if (storedId != null)
            {
                recordCurrentId();
                cacheFile.delete();
            }
            // Each break leaves the labelled block and skips the marker assignment below.
            if (primaryEntry == null || primaryEntry.getMessage() == null || primaryEntry.getMessage().length() <= 0) {
                break primaryCheck;
            }
            final String[] split = primaryEntry.getMessage().split("");
            if (split.length <= 0 || !split[0].equals(STRINGS[26]))
            {
                break primaryCheck;
            }
            // Overwrites any id read from the file; storedId is set before recordCurrentId because
            // that method logs it.
            storedId = STRINGS[31];
            recordCurrentId();
        }
        // Primary entry less than a minute newer than the secondary one
        if (storedId == null && primaryEntry != null && secondaryEntry != null
                && primaryEntry.getTimestamp().getTime() < secondaryEntry.getTimestamp().getTime() + DateUtils.MINUTE_IN_MILLIS) {
            // Reached only when no id was found earlier. Example: with the secondary entry at
            // 1,000,000 ms and the primary at 1,030,000 ms, 1,030,000 < 1,060,000, so the marker
            // is set; a primary at 1,060,000 or later does not match.
            storedId = STRINGS[34];
            recordCurrentId();
        }
        
        // listed is true when the current id appears in the stored set under this key; a missing
        // or unparsable value yields an empty set.
        Set<String> blacklist = readSet(STRINGS[25]);
        listed = blacklist.contains(ErrorUtils.currentId());
        ApptimizeLog.debugNoTrace(ConfigCache.logTag, STRINGS[30] + listed + STRINGS[32] + blacklist);
        
        flagged = readSet(STRINGS[36]).contains(ErrorUtils.currentId());
        // On the full path the instance starts enabled only if the current id was flagged earlier.
        enabled = flagged;
        
    }
    
    
    /**
     * Returns the file's first token, or null when the file is missing or reading fails, including
     * an empty file where next finds no token; the local storedId shadows the field, which is left
     * untouched.
     */
    public String readStoredId() {
        if (!cacheFile.exists()) {
            return null;
        }
        Scanner cacheScanner = null;
        String storedId = null;
        try {
            cacheScanner = new Scanner(cacheFile, STRINGS[39]);
            storedId = cacheScanner.useDelimiter(STRINGS[38]).next();
        }
        catch (Exception e) {
            ApptimizeLog.debugNoTrace(ConfigCache.logTag, STRINGS[37] + ErrorUtils.describe(e));
        }
        finally {
            // Closing the scanner on every path also closes the file.
            if (cacheScanner != null) {
                cacheScanner.close();
            }
        }
        return storedId;
    }
    
    
    // Adds the current id to the stored set of known ids
    private void recordCurrentId()
    {
        String idToWrite = ErrorUtils.currentId();
        
        ApptimizeLog.warningTagged(ConfigCache.logTag, STRINGS[42] + storedId);
        // The set drops duplicates, so recording the same id twice keeps one entry; the result is
        // saved as a JSON array string.
        Set<String> knownIdSet = readSet(STRINGS[41]);
        knownIdSet.add(idToWrite);
        saveValue(STRINGS[40], new JSONArray(knownIdSet).toString());
    }
    
    /**
     * The listed ids are read before the try, so the finally block can check them even if saving
     * the other set throws; a match enables and flags the instance.
     */
    public void applyRemoteConfig(final JSONObject remoteConfig)
    {
        final Set<String> blacklistedIds = readIdSet(remoteConfig, STRINGS[24]);
        try {
            final Set<String> whiteListedIds = readIdSet(remoteConfig, STRINGS[22]);
            saveValue(STRINGS[23], new JSONArray(whiteListedIds).toString());
        }
        finally {
            if (blacklistedIds.contains(ErrorUtils.currentId()))
            {
                // flaggedId becomes true only on a change from disabled, so onAppIdListed runs
                // once per such change, and it is called after the lock is released.
                boolean flaggedId = false;
                synchronized (this) {
                    if (!enabled) {
                        flaggedId = true;
                    }
                    enabled = true;
                    flagged = true;
                }
                if (flaggedId) {
                    Apptimize.onAppIdListed();
                }
            }
        }
    }
    
    
    
    
    /**
     * Keyed by id, so each id gets its own cache file; with a process name the file is also per
     * process.
     */
    private String getCacheFileName() {
        if (processName.equals("")) {
            return STRINGS[9] + ErrorUtils.currentId();
        }
        return STRINGS[10] + processName + "" + ErrorUtils.currentId();
    }
    
    private String getPrimaryFileName() {
        if (processName.equals("")) {
            return STRINGS[19];
        }
        return STRINGS[18] + processName;
    }
    
    private String getDefaultFileName() {
        return STRINGS[11];
    }
    
    private String getSecondaryFileName() {
        if (processName.equals("")) {
            return STRINGS[21];
        }
        return STRINGS[20] + processName;
    }
    
    public synchronized boolean isEnabled() {
        return enabled;
    }
    

    public String getPrimaryFilePath(Context context)
    {
        return CacheFiles.getFile(context, getPrimaryFileName()).getAbsolutePath();
    }
    

    /**
     * DebugFlags chooses between the directory from AppUtils.getSdkDirectory and the cache
     * directory for the default file.
     */
    public String getFilePath(Context context) {
        File file;
        if (DebugFlags.putDefaultFileInAppDirectory) {
            file = new File(AppUtils.getSdkDirectory(context), getDefaultFileName());
        }
        else {
            file = CacheFiles.getFile(context, getDefaultFileName());
        }
        return file.getAbsolutePath();
    }
    
    public synchronized void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    

    /**
     * Returns false without logging while disabled. Otherwise it builds a prefix from flagged
     * first, then persistent, then the default text, appends storedId when present, and logs at
     * the mapped level.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (!isEnabled()) {
            return false;
        }
        String logMsg;
        if (flagged) {
            logMsg = STRINGS[15] + ErrorUtils.currentId() + STRINGS[17];
        }
        else if (persistent) {
            logMsg = STRINGS[14];
        }
        else {
            logMsg = STRINGS[13];
        }
        if (storedId != null) {
            logMsg = logMsg + STRINGS[12] + storedId + "";
        }
        logMsg = logMsg + STRINGS[16];
        // caseIndex maps the enum ordinal to a case from 1 to 5; any other value logs nothing but
        // still returns true.
        switch (LogLevelOrdinals.caseIndex[logLevel.ordinal()]) {
            case 1: {
                ApptimizeLog.verboseTaggedNoTrace(tag, logMsg + message);
                break;
            }
            case 2: {
                ApptimizeLog.debugTaggedNoTrace(tag, logMsg + message);
                break;
            }
            case 3: {
                ApptimizeLog.infoTaggedNoTrace(tag, logMsg + message);
                break;
            }
            case 4: {
                ApptimizeLog.warningTaggedNoTrace(tag, logMsg + message);
                break;
            }
            case 5: {
                ApptimizeLog.errorTaggedNoTrace(tag, logMsg + message);
                break;
            }
        }
        return true;
    }
    
    /**
     * Returns false on an I/O error, including an unknown charset. A failing close makes the
     * finally block return false even after the try returned true. A null argument throws instead
     * of returning false.
     */
    public synchronized boolean writeStoredId(final String storedId)
    {
        // Allow disk writes on this thread while the cache file is written.
        final StrictMode.ThreadPolicy existingPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(this.cacheFile);
            byte[] cacheBytes = storedId.getBytes(STRINGS[0]);
            outputStream.write(cacheBytes, 0, cacheBytes.length);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
        finally {
            StrictMode.setThreadPolicy(existingPolicy);
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    return false;
                }
            }
        }
    }
    
    /**
     * Deletes the file with disk writes allowed, then restores the previous thread policy.
     */
    public synchronized void clearStoredId() {
        final StrictMode.ThreadPolicy existingPolicy = StrictMode.allowThreadDiskWrites();
        // delete cache file
        try {
            this.cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(existingPolicy);
        }
    }
    
    /**
     * True only when the id is not listed and the instance is not enabled.
     */
    public synchronized boolean canSend() {
        return !this.listed && !this.enabled;
    }
    

    /**
     * A null preference gives an empty set; a parse error partway through keeps the items added
     * before it.
     */
    private synchronized Set<String> readSet(final String key)
    {
        final Set<String> output = new HashSet<String>();
        final String json = PreferenceStore.getInstance().getString(this.applicationContext, key, null);
        if (json != null) {
            try {
                final JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); ++i) {
                    output.add(array.getString(i));
                }
            }
            catch (JSONException e) {
                ApptimizeLog.errorThrowable(ConfigCache.logTag, STRINGS[1], e);
            }
        }
        return output;
    }
    
    private synchronized void saveValue(final String key, final String value)
    {
        PreferenceStore.getInstance().putString(this.applicationContext, key, value);
    }
    
    /**
     * Items that fail getString are logged and skipped. When the boolean option is true, the
     * current id is added. Example: ids [a, b] with the option true and current id c give {a, b,
     * c}.
     */
    private static Set<String> readIdSet(final JSONObject config, final String key) {
        final Set<String> newSet = new HashSet<String>();
        final JSONArray jsonIds = config.optJSONArray(key);
        if (jsonIds != null) {
            for (int i = 0; i < jsonIds.length(); ++i) {
                try {
                    newSet.add(jsonIds.getString(i));
                }
                catch (JSONException e) {
                    ApptimizeLog.errorThrowable(ConfigCache.logTag, STRINGS[5], e);
                }
            }
        }
        if (config.optBoolean(STRINGS[4])) {
            newSet.add(ErrorUtils.currentId());
        }
        return newSet;
    }
    
    /**
     * The primary entry is reported once and then dropped, so later calls skip it. A non-empty
     * storedId is sent as an attribute; otherwise a listed id produces a bare ID_STATE event.
     */
    public void reportState(ParseContext parseContext)
    {
        if (primaryEntry != null) {
            Map<String, Object> attrMap = new HashMap<String, Object>();
            if (primaryEntry.getMessage() != null && primaryEntry.getMessage().length() > 0) {
                attrMap.put(STRINGS[3], primaryEntry.getMessage());
            }
            parseContext.getEventReporter().recordEvent(EventType.CONFIG_CACHED, attrMap);
            primaryEntry = null;
        }
        if (storedId != null && storedId.length() != 0) {
            Map<String, Object> attrs = new HashMap<String, Object>();
            attrs.put(STRINGS[2], storedId);
            parseContext.getEventReporter().recordEvent(EventType.ID_STATE, attrs);
        }
        else if (listed) {
            parseContext.getEventReporter().trackEvent(EventType.ID_STATE);
        }
    }

    
    /**
     * Passes each cache-directory file whose name starts with one of three prefixes to
     * CacheFiles.readEntry and ignores the returned entries; a null or empty listing returns at
     * once.
     */
    public static void cleanupOldFiles(Context context, ParseContext parseContext) {
        File[] cacheFiles = CacheFiles.getDirectory(context).listFiles();
        if (cacheFiles == null || cacheFiles.length <= 0) {
            return;
        }
        for (File cacheFile : cacheFiles) {
            if (cacheFile.getName().startsWith(STRINGS[6]) || cacheFile.getName().startsWith(STRINGS[8]) || cacheFile.getName().startsWith(STRINGS[7])) {
                CacheFiles.readEntry(context, parseContext, cacheFile.getName());
            }
        }
    }

}
