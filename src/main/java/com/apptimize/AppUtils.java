/*
 * Static helpers that answer questions about the host app and device: whether the app is
 * debuggable, newly installed or updated, which process and Activity are current, and which CPU
 * ABI is running. Text constants come from the strings table, which the static initializer fills
 * once through decode, so any method that reads it relies on that initializer having run. Several
 * answers are computed once and kept in static fields. Every package lookup goes through
 * getPackageInfoChecked, which DebugFlags can force to fail; its callers then log and return a
 * fallback.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    public static final String logTag = AppUtils.class.getSimpleName();

    /**
     * Cached result of getCpuAbi; null until the first call computes it.
     */
    private static String cpuAbi;
    /**
     * Null means the version record has not been read yet; updateVersionRecord sets both this and
     * versionChanged in one pass.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;
    /**
     * Written only inside the synchronized isDebuggable, so concurrent first calls run
     * checkSignature once.
     */
    private static Boolean debuggable;

    private static Thread thread = null;
    private static Set<Integer> cachedPids = null;
    /**
     * Null when no main Looper existed at class load; postToMain then falls back to the executor.
     */
    private static Handler mainHandler;
    private static final Set<String> requiredCertChars;

    /**
     * Decoded constants, read by position; each index keeps the meaning of the matching entry in
     * the encoded array.
     */
    private static final String[] strings;

    static {
        // Each entry is decoded exactly once here, so the array length fixes how many constants
        // exist and which indexes are valid.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        // Built only after strings is filled, because the required entries are read from the
        // decoded table.
        requiredCertChars = new HashSet<String>(Arrays.asList(strings[54], strings[53], strings[55]));
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        cpuAbi = null;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        // The key is picked by position modulo 5: for example, the character at index 7 uses the
        // case-2 value and the one at index 10 wraps back to case 0.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded results share one instance.
        return new String(chars).intern();
    }

    public static String readStoredValue(Context c,
                                         ParseContext parseContext) {
        final Context context = c.getApplicationContext();
        // An AtomicReference lets the callback write a value that this method can read back after
        // execute.
        final AtomicReference<String> apptimizeDevice = new AtomicReference<String>(null);
        apptimizeDevice.set(PreferenceStore.getInstance()
                                           .getString(context, strings[30], null));
        // The callback path runs only when no value is stored under the key; the returned value
        // reflects the callback only if it has run by the time execute returns.
        if (apptimizeDevice.get() == null) {
            PreferenceStore.getInstance().execute(context, new StoredValueCallback(apptimizeDevice));
        }
        return apptimizeDevice.get();
    }

    /**
     * Return true if this is the first time this app has been used by this user
     */
    public static boolean isFirstRun(Context context,
                                     ParseContext parseContext) {
        // Either getter triggers the shared update, so calling isVersionChanged first also fills
        // firstRun.
        if (firstRun == null) {
            updateVersionRecord(context, parseContext);
        }
        return firstRun;
    }

    public static boolean isVersionChanged(Context context,
                                           ParseContext parseContext) {
        if (versionChanged == null) {
            updateVersionRecord(context, parseContext);
        }
        return versionChanged;
    }

    private static void updateVersionRecord(Context context,
                                            ParseContext parseContext) {
        //Defaults (in case of errors)
        versionChanged = firstRun = false;

        PackageInfo pInfo;
        try {
            pInfo = getPackageInfoChecked(context, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorThrowable(logTag, strings[33], e);
            return;
        }
        // Version string combines name and code, e.g. versionName 1.2 with versionCode 5 gives
        // "1.2 5"; a new build with the same name still counts as a change.
        final String version = pInfo.versionName + " " + pInfo.versionCode;

        final String lastRunVersion = PreferenceStore.getInstance().getString(context, strings[31], null);

        // A missing record means no earlier run was saved, which is treated as the first run.
        firstRun = (lastRunVersion == null);

        //Same version as recorded: nothing to update
        if ((lastRunVersion != null) && version.equals(lastRunVersion)) {
            return;
        }
        // Reached when there is no record or the record differs, so a first run also reports a
        // changed version.
        versionChanged = true;

        PreferenceStore.getInstance().putString(context, strings[32], version);
    }

    public static String readAppKey(Context context) {
        return PreferenceStore.getInstance().getString(context, strings[3], null);
    }

    public static void storeValue(Context context, String newResult) {
        // Writing is handed to PreferenceStore.execute, so it may finish after this method
        // returns.
        PreferenceStore.getInstance().execute(context, new StoreStringCallback(newResult));
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isActivityFocused(Context context) {
        Activity activity = findActivity(context);
        return (activity != null && activity.hasWindowFocus());
    }

    public static Activity findActivity(Context context) {
        // Resolution order: the context itself, then one level of ContextWrapper base, then the
        // reflective scan; deeper wrapper chains fall through to the scan.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        // Once the delegate reports ready, the finally block releases it on every exit path,
        // including the early null return.
        if (HookManager.isDelegateReady()) {
            try {
                Class activityThreadClass = Class.forName(strings[26]);
                Object activityThread =
                    activityThreadClass.getMethod(strings[28]).invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField(strings[25]);
                activitiesField.setAccessible(true);
                Map<Class, Object> activities = (Map<Class, Object>) activitiesField.get(
                    activityThread);
                if (activities == null) {
                    return null;
                }
                // Returns the activity of the first record whose pausedField reads false; map
                // iteration order decides which one wins when several qualify.
                for (final Object record : activities.values()) {
                    Class activityRecordClass = record.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField(
                        strings[23]);
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(record)) {
                        Field activityField = activityRecordClass.getDeclaredField(
                            strings[20]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(record);
                    }
                }
                return null;
            } catch (ClassNotFoundException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[27], e);
            } catch (IllegalAccessException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[29], e);
                return null;
            } catch (InvocationTargetException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[19], e);
                return null;
            } catch (NoSuchFieldException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[21], e);
                return null;
            } catch (NoSuchMethodException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[22], e);
                return null;
            } catch (ClassCastException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[18], e);
                return null;
            } catch (NullPointerException e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[24], e);
                return null;
            } catch (Exception e) {
                ApptimizeLog.errorNoTraceThrowable(logTag, strings[17], e);
                return null;
            } finally {
                HookManager.releaseDelegate();
            }
        }

        return null;
    }

    /**
     * Returns whether the app is debuggable or signed with a certificate whose subject contains
     * all required characters. The result is cached after the first call.
     */
    public static synchronized boolean isDebuggable(Context context,
                                                    ParseContext parseContext) {
        if (debuggable == null) {
            // The result is cached even when false, so a failure during the check is not retried
            // later.
            debuggable = checkSignature(context, parseContext);
        }
        return debuggable;
    }

    private static boolean checkSignature(Context context,
                                          ParseContext parseContext) {
        // A debuggable flag short-circuits the check without reading any certificates.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo pInfo;
        try {
            pInfo = getPackageInfoChecked(context, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.warningTaggedThrowable(logTag, strings[14], e);
            return false;
        }
        CertificateFactory certFactory;
        try {
            certFactory = CertificateFactory.getInstance(strings[12]);
        } catch (CertificateException e) {
            ApptimizeLog.warningTaggedThrowable(logTag, strings[15], e);
            return false;
        }
        // Each signature is parsed independently; one that fails to parse is skipped instead of
        // ending the loop.
        for (Signature cert : pInfo.signatures) {
            X509Certificate x509Cert;
            try {
                x509Cert = (X509Certificate) certFactory.generateCertificate(
                    new ByteArrayInputStream(cert.toByteArray()));
            } catch (CertificateException e) {
                ApptimizeLog.warningThrowable(logTag, strings[13], e);
                continue;
            }
            final String name = x509Cert.getSubjectX500Principal().getName();
            // Splitting on the empty pattern turns the subject name into one-character strings, so
            // the check passes only when every entry of requiredCertChars appears among them.
            if (new HashSet<String>(Arrays.asList(name.split("")))
                .containsAll(requiredCertChars)) {
                return true;
            }

            // A certificate that does not match is reported as an event, but only when the package
            // is flagged debuggable and a ParseContext is available.
            if (((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) && parseContext != null) {
                parseContext.getEventReporter()
                            .recordEvent(EventType.CERTIFICATE, new CertificateEvent(x509Cert));
            }
        }
        return false;
    }

    public static String buildDeviceName(ApptimizeOptions options, String deviceId) {
        if (options.getDeviceName() != null) {
            return options.getDeviceName();
        }
        // Requires deviceId to have at least six characters, or substring throws; e.g. model Pixel
        // and id abcdef123 give "Pixel abcdef".
        return Build.MODEL + " " + deviceId.substring(0, 6);
    }

    //Builds a JSONObject with platform details and the app version
    public static JSONObject buildDeviceInfo(Context context, boolean includeDeviceInfo) throws JSONException {
        JSONObject info = new JSONObject();

        info.put(strings[39], strings[41]);
        info.put(strings[42], strings[38]);
        info.put(strings[40], Build.VERSION.RELEASE);

        // Records the caller's flag value and does not decide what else is included.
        info.put(strings[44], includeDeviceInfo);
        info.put(strings[43], getAppVersionName(context));

        return info;
    }

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Before Lollipop only the single Build.CPU_ABI exists; later the first entry of
        // SUPPORTED_ABIS, the device's most preferred ABI, is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isNativeAbiSupported() {
        // All three checks must pass: a required prefix, not one excluded exact value, and not an
        // x86 variant.
        if (!getCpuAbi().startsWith(strings[8])) {
            return false;
        }

        if (getCpuAbi().equals(strings[7])) {
            return false;
        }

        if (isX86Abi()) {
            return false;
        }

        return true;
    }

    public static boolean isX86Abi() {
        return getCpuAbi().equals(strings[52])
                || getCpuAbi().startsWith(strings[51]);
    }

    public static boolean isArmV7() {
        return getCpuAbi().endsWith(strings[16]);
    }

    public static boolean isArmeabi() {
        return getCpuAbi().equals(strings[4]);
    }

    public static void runAndWait(Context context, ClipData data, String label) {
        Runnable runnable = new ClipDataRunnable(context, data, label);
        // On the main thread the work runs inline, since blocking the main thread on a helper
        // thread would stall it.
        if (isMainThread()) {
            runnable.run();
        } else {
            Thread thread = new NamedThread(runnable, label);
            thread.start();
            try {
                // The caller blocks until the worker finishes.
                thread.join();
            } catch (InterruptedException e) {
                ApptimizeLog.infoTagged(logTag, strings[11] + label + strings[10]);
                // Re-setting the interrupt flag lets callers further up see the interruption; the
                // worker thread is not stopped.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean isMainProcess(Context context) {
        try {
            PackageInfo pInfo = getPackageInfoChecked(context, 0);
            // getCurrentProcessName returns an empty string when no match is found, which makes
            // this comparison false.
            return pInfo.applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorTagged(logTag, strings[34]);
        }
        return false;
    }

    public static boolean isInSeparateProcess(Context context) {
        try {
            PackageInfo pInfo = getPackageInfoChecked(context, PackageManager.GET_ACTIVITIES);
            // A null activities array is treated as empty, so a package with no activities reports
            // false.
            for (ActivityInfo info : pInfo.activities != null ? pInfo.activities : new ActivityInfo[0]) {
                if (!info.processName.equals(pInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorTagged(logTag, strings[50]);
            // A failed lookup is reported as running in a separate process.
            return true;
        }
        return false;
    }

    public static boolean isSeparateProcessComponent(Context context) {
        // Activities are checked first by isInSeparateProcess; the remaining loops cover
        // receivers, services and providers with one combined lookup.
        if (isInSeparateProcess(context)) {
            return true;
        }

        try {
            PackageInfo pInfo = getPackageInfoChecked(context,
                PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES |
                    PackageManager.GET_PROVIDERS);
            // Receivers are described by ActivityInfo, the same type used for activities.
            for (ActivityInfo info : pInfo.receivers != null ? pInfo.receivers : new ActivityInfo[0]) {
                if (!info.processName.equals(pInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            for (ServiceInfo info : pInfo.services != null ? pInfo.services : new ServiceInfo[0]) {
                if (!info.processName.equals(pInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            for (ProviderInfo info : pInfo.providers != null ? pInfo.providers : new ProviderInfo[0]) {
                if (!info.processName.equals(pInfo.applicationInfo.processName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorTagged(logTag, strings[49]);
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(strings[1]);
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        if (procList == null) {
            ApptimizeLog.warningTagged(logTag, strings[2]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo proc : procList) {
            // Matches on the pid of the calling process; the name comes from the system's
            // running-process list.
            if (proc.pid == android.os.Process.myPid()) {
                return proc.processName;
            }
        }
        ApptimizeLog.warningTagged(logTag, strings[0]);
        return "";
    }

    public static String getServiceProcessName(Context context,
                                               String serviceClassName) {
        String processName = "";
        try {
            PackageInfo pInfo = getPackageInfoChecked(context, PackageManager.GET_SERVICES);
            if (pInfo != null && pInfo.services != null) {
                for (ServiceInfo info : pInfo.services) {
                    // Matching uses the full class name stored in ServiceInfo.name, so a short or
                    // relative name finds nothing.
                    if (info.name != null && info.name.equals(serviceClassName)) {
                        return info.processName;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorTagged(logTag, strings[35]);
            // Both the error path and the not-found path return an empty string, but they log
            // different messages.
            return processName;
        }

        ApptimizeLog.warningTagged(logTag, strings[37] + serviceClassName + strings[36]);
        return processName;
    }

    public static String getAppVersionName(Context context) {
        // Keeps the fallback value when the lookup fails; on success versionName is returned as
        // the package reports it.
        String appVersion = strings[46];
        try {
            PackageInfo pInfo = getPackageInfoChecked(context, 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            ApptimizeLog.errorThrowable(logTag, strings[45], e);
        }
        return appVersion;
    }

    public static String getManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;
        // Assumes a non-empty manufacturer, since charAt(0) throws on an empty string; e.g.
        // samsung becomes Samsung.
        char first = manufacturer.charAt(0);
        if (Character.isLowerCase(first)) {
            manufacturer = Character.toUpperCase(first) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static boolean isNullOrEmpty(List list) {
        return (list == null || list.isEmpty());
    }

    public static String getSdkVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        return activity != null && activity.getClass()
                                           .isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void postToMain(CallCounter callCounter) {
        Runnable task = new DispatchRunnable(callCounter);
        // A main handler queues the task on the main thread; otherwise it runs on the executor
        // without main-thread guarantees.
        if (mainHandler != null) {
            mainHandler.post(task);
        } else {
            ExecutorHolder.executor.submit(task);
        }
    }

    public static File getSdkDirectory(Context context) {
        // In order to write this directory, we must disable StrictMode
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // If external storage is unavailable this is null, and the File constructor then uses
            // the child name alone as a relative path.
            File filesDir = context.getExternalFilesDir(null);
            File dir = new File(filesDir, strings[9]);
            // The mkdirs result is not checked, so the directory is returned whether or not it
            // exists.
            dir.mkdirs();
            return dir;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static void tagThreadStats() {
        int threadId = (int) Thread.currentThread()
                                   .getId();
        // Ids in the range [-256, -1] are shifted up before being used as the tag
        do {
            if (threadId < -256 || threadId > -1) {
                break;
            }
            // Tracing: -256 becomes -156, then -56, then 44; -1 becomes 99; ids outside the range
            // are used unchanged.
            threadId += 100;
        } while (true);
        TrafficStats.setThreadStatsTag(threadId);
    }

    public static String joinStrings(Collection<String> values, String separator) {
        StringBuilder result = new StringBuilder();
        // An iterator is used so the separator goes only between items: ["a","b","c"] with ","
        // gives "a,b,c", and an empty collection gives "".
        for (Iterator<String> i = values.iterator(); i.hasNext(); ) {
            result.append(i.next());
            if (i.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    public static Date toDate(Long value) {
        return new LongDate(value);
    }

    /**
     * Returns a {@code PackageInfo} object, or throws an exception to simulate failure if forced.
     */
    public static PackageInfo getPackageInfoChecked(Context context, int flags)
        throws PackageManager.NameNotFoundException {
        // The countdown drops on each call while positive and the call that brings it to zero
        // throws; with a starting value of 3 the third call fails and later calls succeed.
        if (DebugFlags.packageInfoFailureCountdown > 0 && --DebugFlags.packageInfoFailureCountdown == 0) {
            ApptimizeLog.debugNoTrace(logTag, strings[6]);
            throw new RuntimeException(strings[5]);
        }
        return context.getPackageManager()
                      .getPackageInfo(context.getPackageName(), flags);
    }

    /**
     * Returns the process IDs reported by {@code ActivityManager.getRunningAppProcesses()}.
     */
    public static Set<Integer> getRunningPids(Context context) {
        // Returns the cached set when one is present; the result built below is returned directly
        // without being stored.
        if (cachedPids != null) {
            return cachedPids;
        }

        final Set<Integer> result = new HashSet<Integer>();
        final ActivityManager am = (ActivityManager) context.getSystemService(
            strings[48]);
        final List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list == null) {
            ApptimizeLog.warning(logTag,
                strings[47]);
            // A null process list gives an empty set rather than null.
            return result;
        }

        for (ActivityManager.RunningAppProcessInfo runningAppProcess : list) {
            // Note that we do not check the process names here.
            result.add(runningAppProcess.pid);
        }

        return result;
    }

    // Preference keys of the stored device value and of the app key, for the preference editors
    static String storedValueKey() {
        // Same index as the key read in readStoredValue, so other code can share that entry.
        return strings[30];
    }

    static String appKeyKey() {
        // Same index as readAppKey uses.
        return strings[3];
    }
}
