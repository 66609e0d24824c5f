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

    public static String getLabel() {
        return STRINGS[1];
    }

    public static int countNonNull(Object ... arrobject) {
        int n = ConfigVersion.flag;
        int n2 = 0;
        for (Object object : arrobject) {
            int n3 = n2;
            if (object != null) {
                n3 = n2 + 1;
            }
            n2 = n3;
            if (n != 0) break;
        }
        return n2;
    }

    public static <T, U extends T, V> Map<U, V> filterKeysByType(Map<T, V> map, Class<U> class_) {
        int n = ConfigVersion.flag;
        HashMap hashMap = new HashMap();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (class_.isInstance(entry.getKey())) {
                hashMap.put(class_.cast(entry.getKey()), entry.getValue());
            }
            if (n != 0) break;
        }
        return hashMap;
    }

    public static String stackTraceOf(Exception exception) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println(exception.getClass().getName() + STRINGS[0] + exception.getMessage());
        exception.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void deleteRecursively(File file) {
        int n = ConfigVersion.flag;
        if (file.isDirectory()) {
            File[] arrfile = file.listFiles();
            int n2 = arrfile.length;
            int n3 = 0;
            while (n3 < n2) {
                File file2 = arrfile[n3];
                if (file2 != null) {
                    ErrorUtils.deleteRecursively(file2);
                }
                ++n3;
                if (n != 0) break;
            }
        }
        file.delete();
    }

    public static boolean equalsNullSafe(Object object, Object object2) {
        if (object == null) {
            if (object2 == null) {
                return true;
            }
            return false;
        }
        return object.equals(object2);
    }

    public static boolean valuesEqual(Object object, Object object2) {
        if (object instanceof Number && object2 instanceof Number) {
            return MapUtils.numbersEqual((Number)object, (Number)object2);
        }
        return ErrorUtils.equalsNullSafe(object, object2);
    }

    public static String readFirstToken(File file) {
        String string = null;
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                ApptimizeLog.debugNoTrace(TAG, STRINGS[6] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    scanner = new Scanner(file, STRINGS[7]).useDelimiter(STRINGS[8]);
                    string = scanner.hasNext() ? scanner.next().trim() : "";
                }
                catch (Exception exception) {
                    ApptimizeLog.debugNoTraceThrowable(TAG, STRINGS[2] + file.getAbsolutePath(), exception);
                }
                finally {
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
        ApptimizeLog.debugNoTrace(TAG, STRINGS[3] + file.getAbsolutePath() + STRINGS[4] + string + "");
        return string;
    }

    public static Class<?> loadClass(String string) {
        Class class_;
        try {
            class_ = Class.forName(string);
        }
        catch (ClassNotFoundException classNotFoundException) {
            class_ = null;
        }
        return class_;
    }

    public static <T> T setAndGet(AtomicReference<T> atomicReference, T t) {
        atomicReference.set(t);
        return t;
    }

    public static long difference(long l, long l2) {
        if (l < l2) {
            return l2 - l;
        }
        return -(l - l2);
    }

    // The library's version label (sent in the client header, stored with each configuration).
    public static String versionString() {
        return getLabel();
    }

    // The id of this build of the library, as listed by the crash guard and the kill switch.
    public static String currentId() {
        return getLabel();
    }

    // The library's label stored with each evaluated configuration.
    public static String getName2() {
        return getLabel();
    }

    public static String describe(Exception exception) {
        return stackTraceOf(exception);
    }

    // The entries whose value is of the given type.
    public static <K, V> Map<K, V> toTypedMap(Map<K, ?> map, Class<V> class_) {
        HashMap<K, V> hashMap = new HashMap<K, V>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            if (class_.isInstance(entry.getValue())) {
                hashMap.put(entry.getKey(), class_.cast(entry.getValue()));
            }
        }
        return hashMap;
    }
}
