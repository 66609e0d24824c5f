/*
 * Static helpers used across the library: counting non-null arguments, filtering maps by key type
 * or by value type, formatting an exception with its trace, deleting a directory tree, comparing
 * values that may be null or numbers of different boxed types, reading the first token of a file,
 * loading a class by name, and plain arithmetic or atomic shortcuts. The only shared state is the
 * constant string table and the log tag, both set once when the class loads.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class ErrorUtils {
    /**
     * Index 0 separates class name from message in stackTraceOf, 1 is the label, 2 to 6 are log
     * prefixes in readFirstToken, 7 is the Scanner charset name and 8 its delimiter pattern.
     */
    private static final String[] STRINGS;
    private static final String TAG;

    static {
        STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
        TAG = ErrorUtils.class.getSimpleName();
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * versionString and currentId both delegate here, so all three return the same string.
     */
    public static String getLabel() {
        return STRINGS[1];
    }

    /**
     * Counts arguments that are not null; for example (a, null, b) gives 2, and an empty argument
     * list gives 0.
     */
    public static int countNonNull(Object ... values) {
        int n = ConfigVersion.flag;
        int count = 0;
        for (Object object : values) {
            int next = count;
            if (object != null) {
                next = count + 1;
            }
            count = next;
            if (n != 0) break;
        }
        return count;
    }

    /**
     * Builds a new HashMap and leaves the input untouched; isInstance is false for null, so a null
     * key is dropped, while values are copied as they are, including null.
     */
    public static <T, U extends T, V> Map<U, V> filterKeysByType(Map<T, V> map, Class<U> type) {
        int n = ConfigVersion.flag;
        HashMap result = new HashMap();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (type.isInstance(entry.getKey())) {
                result.put(type.cast(entry.getKey()), entry.getValue());
            }
            if (n != 0) break;
        }
        return result;
    }

    public static String stackTraceOf(Exception exception) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // A null message prints as "null"; the trace written by printStackTrace follows this
        // header line.
        printWriter.println(exception.getClass().getName() + STRINGS[0] + exception.getMessage());
        exception.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Children are deleted before their directory because File.delete does not remove a directory
     * that still has entries; the result of delete is not checked.
     */
    public static void deleteRecursively(File file) {
        int n = ConfigVersion.flag;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            int count = children.length;
            int index = 0;
            while (index < count) {
                File child = children[index];
                if (child != null) {
                    ErrorUtils.deleteRecursively(child);
                }
                ++index;
                if (n != 0) break;
            }
        }
        file.delete();
    }

    /**
     * Two nulls are equal and null never equals a non-null value; otherwise the first argument's
     * equals decides.
     */
    public static boolean equalsNullSafe(Object first, Object second) {
        if (first == null) {
            if (second == null) {
                return true;
            }
            return false;
        }
        return first.equals(second);
    }

    public static boolean valuesEqual(Object first, Object second) {
        // Boxed equals is false across types, for example Integer 1 against Long 1L, so two
        // Numbers go through MapUtils.numbersEqual instead.
        if (first instanceof Number && second instanceof Number) {
            return MapUtils.numbersEqual((Number)first, (Number)second);
        }
        return ErrorUtils.equalsNullSafe(first, second);
    }

    /**
     * Returns null when the file is missing or reading it fails, an empty string when it holds no
     * token, and otherwise the first token with surrounding whitespace trimmed.
     */
    public static String readFirstToken(File file) {
        String token = null;
        // allowThreadDiskReads returns the policy that was in force before the call; the outer
        // finally restores it even if reading throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                ApptimizeLog.debugNoTrace(TAG, STRINGS[6] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    scanner = new Scanner(file, STRINGS[7]).useDelimiter(STRINGS[8]);
                    // An empty file yields "" rather than null, so callers can tell an empty file
                    // from a missing or unreadable one.
                    token = scanner.hasNext() ? scanner.next().trim() : "";
                }
                catch (Exception exception) {
                    ApptimizeLog.debugNoTraceThrowable(TAG, STRINGS[2] + file.getAbsolutePath(), exception);
                }
                finally {
                    // The scanner stays null when its constructor throws, for example on a missing
                    // file or an unknown charset, so there is nothing to close.
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            } else {
                ApptimizeLog.debugNoTrace(TAG, STRINGS[5] + file.getAbsolutePath());
            }
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        // The closing log line includes the token, and prints "null" when no token was read.
        ApptimizeLog.debugNoTrace(TAG, STRINGS[3] + file.getAbsolutePath() + STRINGS[4] + token + "");
        return token;
    }

    /**
     * Only ClassNotFoundException is turned into null; other errors from Class.forName, such as
     * LinkageError or ExceptionInInitializerError, propagate.
     */
    public static Class<?> loadClass(String className) {
        Class result;
        try {
            result = Class.forName(className);
        }
        catch (ClassNotFoundException classNotFoundException) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the argument itself rather than reading the reference back, so a concurrent set by
     * another thread does not affect the result.
     */
    public static <T> T setAndGet(AtomicReference<T> atomicReference, T value) {
        atomicReference.set(value);
        return value;
    }

    /**
     * Both branches come to end minus start; for example start 10 and end 4 give -(10 - 4) = -6.
     */
    public static long difference(long start, long end) {
        if (start < end) {
            return end - start;
        }
        return -(start - end);
    }

    // The library's version label (sent in the client header, stored with each configuration).
    public static String versionString() {
        return getLabel();
    }

    // The id of this build of the library, as listed by the crash guard and the kill switch.
    public static String currentId() {
        return getLabel();
    }

    public static String describe(Exception exception) {
        return stackTraceOf(exception);
    }

    // The entries whose value is of the given type.
    public static <K, V> Map<K, V> toTypedMap(Map<K, ?> map, Class<V> type) {
        HashMap<K, V> result = new HashMap<K, V>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            // isInstance is false for null, so null values are dropped; {a: 1, b: "x", c: null}
            // with Integer.class gives {a: 1}.
            if (type.isInstance(entry.getValue())) {
                result.put(entry.getKey(), type.cast(entry.getValue()));
            }
        }
        return result;
    }
}
