/*
 * Keeps JSON-serialized Guard entries and key/value pairs in an SQLite database, with one helper
 * per StorageMode handed out by getInstance. createStore checks whether the database is usable: if
 * not, it submits a single InitTask to the executor and returns an EmptyEventStore, otherwise an
 * ExistingSession. openDatabase runs onCreate on the first open in each instance and then sets
 * tablesReady, which later calls to databaseExists check before anything else. The entry and pair
 * methods work on a database handle passed in by the caller, such as the one openDatabase returns.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DataStoreHelper extends SQLiteOpenHelper implements Settings {
    static final String logTag = DataStoreHelper.class.getSimpleName();
    private final String databaseName;
    private final ThreadPoolExecutor executor;
    private Context context;
    /**
     * Flipped once by scheduleCreation through compareAndSet, so at most one InitTask is submitted
     * per instance; no shown code resets it.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Set by openDatabase after onCreate has run; once true, databaseExists answers without
     * checking the file on disk.
     */
    private AtomicBoolean tablesReady = new AtomicBoolean(false);
    /**
     * Holds one helper per mode; it is a plain HashMap, so it is only touched inside the
     * synchronized getInstance.
     */
    private static Map<StorageMode, Settings> instances = new HashMap<>();

    // XOR-encoded string table, decoded once when the class loads
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        // The decoded array has the same length as the encoded one, so every index used below
        // refers to the same slot in both.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each char with a key chosen by its position modulo 5; for example, index 7 gives 7 % 5
     * = 2 and so key 57. Applying the same XOR again restores the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Only the first call for a mode builds the helper; later calls return that same object and
     * ignore the context and executor they pass.
     */
    public static synchronized Settings getInstance(Context context, StorageMode mode, ThreadPoolExecutor executor) {
        if (!instances.containsKey(mode)) {
            DataStoreHelper db = new DataStoreHelper(context, mode, executor);
            instances.put(mode, db);
        }
        return instances.get(mode);
    }

    public DataStoreHelper(Context context, StorageMode mode, ThreadPoolExecutor executor) {
        // Version 6 goes to SQLiteOpenHelper, so opening a file with a lower version routes
        // through onUpgrade. The name is resolved twice because super must be the first statement.
        super(context, resolveDatabaseName(mode), null, 6);
        this.databaseName = resolveDatabaseName(mode);
        this.context = context;
        this.executor = executor;
    }

    private static String resolveDatabaseName(StorageMode storageMode) {
        // SECONDARY gets its own file; every other mode, including null, shares the other name.
        if (storageMode == StorageMode.SECONDARY) {
            return strings[13];
        }
        return strings[14];
    }

    @Override // com.apptimize.StoreProvider
    public void recreate() {
        SQLiteDatabase db = getWritableDatabase();
        // Runs two statements on the writable database and then rebuilds through onCreate;
        // tablesReady is left as it is.
        ApptimizeLog.warning(logTag, strings[17] + this.databaseName);
        db.execSQL(strings[16]);
        db.execSQL(strings[18]);
        onCreate(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // Besides the first creation of the file, recreate, onUpgrade and openDatabase call this
        // too, so these statements also run against a database that already has tables.
        db.execSQL(strings[20]);
        db.execSQL(strings[19]);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs five statements for every older version and one more below version 5: upgrading
        // from 4 runs six, from 5 runs five, and then onCreate rebuilds.
        db.execSQL(strings[3]);
        db.execSQL(strings[5]);
        db.execSQL(strings[4]);
        db.execSQL(strings[2]);
        db.execSQL(strings[7]);
        if (oldVersion < 5) {
            db.execSQL(strings[6]);
        }
        onCreate(db);
    }

    private void insertEntry(SQLiteDatabase db, Guard guard) throws JSONException {
        // A null guard throws here, and insertEntries does not catch it, so the entries after it
        // are not inserted.
        if (guard == null) {
            throw new NullPointerException();
        }
        ContentValues values = new ContentValues();
        values.put(strings[34], Long.valueOf(guard.id));
        values.put(strings[32], guard.toJson().toString());
        long rowId = db.insert(strings[31], null, values);
        // db.insert reports failure by returning -1 instead of throwing, so the failure is only
        // logged.
        if (rowId == -1) {
            ApptimizeLog.errorTagged(logTag, strings[33]);
        }
    }

    void insertEntries(SQLiteDatabase db, List<Guard> entries) {
        // when set, every loop below stops after its first pass
        boolean singlePass = Apptimize.singlePass;
        // A null or empty list writes nothing and only logs a warning.
        if (entries == null) {
            ApptimizeLog.warning(logTag, strings[25]);
            return;
        }
        if (entries.isEmpty()) {
            ApptimizeLog.warning(logTag, strings[27]);
            return;
        }
        for (Guard guard : entries) {
            try {
                insertEntry(db, guard);
            } catch (JSONException e) {
                ApptimizeLog.errorTaggedThrowable(logTag, strings[26], e);
            }
            if (singlePass) {
                break;
            }
        }
    }

    final List<JSONObject> readAllObjects(SQLiteDatabase db) {
        boolean singlePass = Apptimize.singlePass;
        Cursor c = null;
        List<JSONObject> result = new ArrayList<>();
        try {
            // The JSON text is read from column 0 of each row. Rows that fail to parse are
            // skipped, and a query failure returns the objects collected so far, never null.
            c = db.rawQuery(strings[9], new String[0]);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                try {
                    result.add(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    ApptimizeLog.errorTaggedThrowable(logTag, strings[10], e);
                }
                c.moveToNext();
                if (singlePass) {
                    break;
                }
            }
        } catch (Exception e) {
            ApptimizeLog.errorTaggedThrowable(logTag, strings[8], e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row or the query fails, so
     * 0 covers both cases.
     */
    int countRows(SQLiteDatabase db) {
        int count = 0;
        Cursor c = null;
        try {
            c = db.rawQuery(strings[0], new String[0]);
            c.moveToFirst();
            if (!c.isAfterLast()) {
                count = c.getInt(0);
            }
        } catch (Exception e) {
            ApptimizeLog.errorTaggedThrowable(logTag, strings[1], e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    final JSONObject readLatest(SQLiteDatabase db) {
        JSONObject jsonEntry = null;
        Cursor cursor = null;
        try {
            // Column 0 holds the id and column 1 the JSON. The result is null when there are no
            // rows or on any error.
            cursor = db.rawQuery(strings[23], new String[0]);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                JSONObject stored = new JSONObject(cursor.getString(1));
                // An id that differs from the one inside the JSON is only logged; the object is
                // still returned.
                if (Guard.idOf(stored) != cursor.getLong(0)) {
                    ApptimizeLog.errorTagged(logTag, strings[21]);
                }
                jsonEntry = stored;
            }
        } catch (JSONException e) {
            ApptimizeLog.errorTaggedThrowable(logTag, strings[24], e);
        } catch (Exception e) {
            ApptimizeLog.errorTaggedThrowable(logTag, strings[22], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jsonEntry;
    }

    /**
     * A null list throws at entries.size(). Ids are joined with strings[40]: if the middle one of
     * three entries fails to parse, only two ids are joined, and the later count check logs the
     * difference.
     */
    void deleteEntries(SQLiteDatabase db, List<JSONObject> entries) {
        boolean singlePass = Apptimize.singlePass;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i != entries.size()) {
            try {
                long id = Guard.idOf(entries.get(i));
                if (sb.length() > 0) {
                    sb.append(strings[40]);
                }
                sb.append(id);
            } catch (JSONException e) {
                ApptimizeLog.errorTaggedThrowable(logTag, strings[38], e);
            }
            i++;
            if (singlePass) {
                break;
            }
        }
        int deleted = db.delete(strings[39], strings[36] + sb.toString() + "", new String[0]);
        // A mismatch between requested and deleted rows is only logged at info level, not raised.
        if (deleted != entries.size()) {
            ApptimizeLog.info(logTag, strings[37] + entries.size() + strings[35] + deleted);
        }
    }

    void insertPair(SQLiteDatabase db, String key, String value) {
        // Both key and value must be non-null; a failed insert is logged, not thrown.
        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }
        ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);
        long rowId = db.insert(strings[11], null, values);
        if (rowId == -1) {
            ApptimizeLog.errorTagged(logTag, strings[12]);
        }
    }

    void deleteByKey(SQLiteDatabase db, String key) {
        if (key == null) {
            throw new NullPointerException();
        }
        // The key is bound as an argument instead of being concatenated into the SQL.
        Object[] args = {key};
        db.execSQL(strings[28], args);
    }

    String readValue(SQLiteDatabase db, String key) {
        String result = null;
        Cursor cursor = null;
        try {
            String[] selectionArgs = {key};
            // Returns column 0 of the first matching row, or null when none matches or the query
            // fails; the key is added to the error message.
            cursor = db.rawQuery(strings[30], selectionArgs);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            ApptimizeLog.errorTaggedThrowable(logTag, strings[29] + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The checks run in a fixed order: ready tables count as existing; a started but unfinished
     * init counts as missing even if the file is already there; only then is the disk checked.
     */
    private synchronized boolean databaseExists() {
        if (this.tablesReady.get()) {
            return true;
        }
        if (this.initStarted.get()) {
            return false;
        }
        return this.context.getDatabasePath(this.databaseName).exists();
    }

    private void scheduleCreation() {
        // Skipped once the tables are ready; compareAndSet lets only one caller, even among
        // concurrent ones, log and submit the task.
        if (!this.tablesReady.get() && this.initStarted.compareAndSet(false, true)) {
            ApptimizeLog.infoNoTrace(logTag, strings[15] + this.databaseName);
            this.executor.submit(new InitTask(this));
        }
    }

    final SQLiteDatabase openDatabase() {
        // getWritableDatabase may create or upgrade the file first; onCreate then runs once per
        // instance before the flag is set.
        SQLiteDatabase db = getWritableDatabase();
        if (!this.tablesReady.get()) {
            onCreate(db);
            this.tablesReady.set(true);
        }
        return db;
    }

    @Override // com.apptimize.StoreProvider
    public synchronized EventStore createStore() {
        if (!databaseExists()) {
            scheduleCreation();
            return new EmptyEventStore(this);
        }
        return new ExistingSession(this);
    }

    @Override // com.apptimize.StoreProvider
    public Accessor createAccessor() {
        // Builds a new CacheAccessor on every call; nothing is cached here.
        return new CacheAccessor(this);
    }
}
