package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The library's facade: the app's one entry point.
 * <p>
 * {@link #runtime} is the running library instance ({@link AppInstance}); it is null until setup. The
 * readers ({@code *Reader}) run their tasks on its queue, and those tasks read its live state.
 */
public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    /** The running instance, or null before setup. */
    static volatile AppInstance runtime;

    /** Set by the kill switch ({@link #onAppIdListed()}), also when it comes before the runtime is made. */
    static volatile boolean appIdListed;

    /** Obfuscation guards read elsewhere in the tree; they stay false. */
    static boolean controlFlag;
    static boolean singlePass;

    /** Receives the library's log lines (see {@link ApptimizeLog#setLogMonitor}). */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    /** Why the app was taken out of an experiment (see {@link EnrollmentListener#onUnenroll}). */
    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        OTHER,
        VARIANT_CHANGED
    }

    /** What the runtime knows of its metadata (the evaluated configuration), see {@link MetadataFlagsReader}. */
    public enum ApptimizeMetadataStateFlags {
        /** An evaluation result of the configuration is there. */
        METADATA_AVAILABLE,
        /** The result carries overrides forced from the dashboard. */
        METADATA_OVERRIDDEN
    }

    /** The cross-process hub of the running instance, or null before setup. */
    static MessageHandlerBase getServiceClient() {
        // runtime is read once into a local, so the null check and the use see the same instance.
        AppInstance instance = runtime;
        return instance != null ? instance.getHub() : null;
    }

    /** Logs a warning for the app under the facade's tag. */
    static void logWarning(String message) {
        ApptimizeLog.warningTagged(TAG, message);
    }

    /**
     * The kill switch: the config cache found this app's id on the list of disabled apps. The running
     * instance stops answering from its results, so the readers answer with their defaults.
     */
    static void onAppIdListed() {
        // This can be set before any setup, and nothing shown resets it, so it lasts for the
        // process.
        appIdListed = true;
        logWarning("The app's id is listed as disabled: the library answers with defaults");
    }

    /**
     * Sets the library up for the app: makes the runtime and its parts (context, queue, executor, config
     * cache, network client, evaluation engine, event queue, live session, device pairing, cross-process
     * hub, activity tracking), evaluates the stored configuration and starts fetching the server's. A second
     * call keeps the first setup; while the config cache suppresses the library, nothing is made.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        // Synchronized with this check, the first setup wins. A suppressed setup leaves runtime
        // null, so a later call tries again.
        if (runtime != null) {
            logWarning("The library is already set up");
            return;
        }
        // The application context is used, so the runtime does not hold on to an Activity passed
        // in.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Null options mean the defaults.
        options = options != null ? options : new ApptimizeOptions();
        SdkContext sdk = new ClientFactory().compute();
        sdk.setAppInfo(app.getPackageName(), AppUtils.getAppVersionName(app));

        ConfigCache configCache;
        ProcessLock lock = new ProcessLock(app, ConfigCache.class.getName());
        // Other processes of the app take the same lock around the config cache. It is released in
        // finally even if the cache fails to build.
        lock.acquire();
        try {
            configCache = new ConfigCache(app, sdk, true, true);
            ConfigCache.cleanupOldFiles(app, sdk);
            configCache.reportState(sdk);
        } finally {
            lock.release();
        }
        // isEnabled() true means suppressed: setup stops here, runtime stays null, and every
        // reader answers with its default.
        if (configCache.isEnabled()) {
            logWarning("The library is suppressed on this device");
            return;
        }
        // the crash guard: an id still stored at the next start means that this setup did not finish
        configCache.writeStoredId(ErrorUtils.currentId());

        AppInstance instance = new AppInstance(app, appKey, options, sdk);
        String deviceId = instance.getDeviceId();
        String sessionId = UUID.randomUUID().toString();
        NetworkGate gate = new NetworkGate(app, null, sdk);
        ApiClient apiClient = new ApiClient(new Config(), new Random(), new Identity(deviceId, appKey), appKey, sdk, gate);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ExecutorHolder.executor;

        Settings store = DataStoreHelper.getInstance(app, StorageMode.PRIMARY, executor);
        // With no server URL, or when the cache forbids sending, the queue gets no transport.
        RecordUploader.Transport uploads = options.getServerUrl() == null || !configCache.canSend() ? null
                : RecordUploader.over(apiClient, options.getServerUrl());
        EventQueue queue = new EventManager(store, sdk.getClock(), uploads).createQueue();
        queue.updateSessionId(sessionId);
        Holder holder = new Holder();
        holder.setEventQueue(queue);
        holder.setTracker(new Tracker(store, sdk));
        // The sink is set before the hub is made, because the hub is handed the same event
        // reporter.
        sdk.getEventReporter().setSink(holder);
        instance.setHolder(holder);

        boolean mainProcess = AppUtils.isMainProcess(app);
        MessengerHub hub = new MessengerHub(sdk.getSession(), app, sdk.getEventReporter(), Process.myPid(), mainProcess);
        sdk.getSession().setHub(hub);
        // Only non-main processes bind to the service. BIND_AUTO_CREATE starts the service if it
        // is not running.
        if (!mainProcess) {
            app.bindService(new Intent(app, ApptimizeService.class), new HubConnection(hub, app), Context.BIND_AUTO_CREATE);
        }

        TextUtils2 images = new TextUtils2(app, executor, gate, sdk);
        LogContext engine = new LogContext(sdk, new LocalStore(app.getFileStreamPath("apptimize-config"), sdk, false),
                new LocalStore(app.getFileStreamPath("apptimize-preview"), sdk, true), Collections.<EventDispatcher2>singletonList(images),
                new EventTracker2(), new DeviceInfo2(app), appKey, deviceId, new TimeProvider(sdk.getClock()));
        instance.attachEngine(engine);
        ConfigFetcher fetcher = new ConfigFetcher(instance, engine, apiClient, configCache, options.getServerUrl(), sessionId);

        // This is a static field shared by every PairingTask. It gets an empty string rather than
        // null when no URL is given.
        PairingTask.checkUrl = options.getServerUrl() != null ? options.getServerUrl() : "";
        DevicePairingManager pairing = new DevicePairingManager(app, sdk, instance.getClientId(), deviceId, appKey, apiClient,
                options, System.getProperties());
        ApptimizeSessionReporter reporter = new ApptimizeSessionReporter(appKey, instance.getClientId(), sdk.getAppInfo().getName(),
                app.getPackageName(), new AppConfig(options.getServerUrl(), appKey, options.getDeviceName()), holder, sdk, false,
                pairing.isActive(), true);
        // The reporter is the pairing listener and registered with the fetcher before the fetcher
        // is given to the polling timer.
        pairing.setListener(reporter);
        holder.setReporter(reporter);
        pairing.attachTo(fetcher);
        reporter.setPaused(false);
        reporter.register(fetcher);
        sdk.getPollingTimer().setTask(fetcher);

        ActivityDispatcher dispatcher = new ActivityDispatcher();
        LifecycleNotifier notifier = LifecycleNotifier.register(app);
        EventStore2 views = new EventStore2(app.getClassLoader(), notifier, reporter, sdk, holder, dispatcher, images,
                options.isExplicitEnablingRequired());
        new ActivityMonitor(dispatcher, holder).start(notifier);
        engine.addListener(new ResultForwarder(views, new ReflectionBridge(), new ReflectiveTracker()));
        // The context is an Application only when getApplicationContext returned one. Otherwise no
        // lifecycle watcher is made.
        if (app instanceof Application) {
            new LifecycleWatcher(sdk, new ForegroundTracker((Application) app));
        }

        // Restore runs after attachEngine and before publishing, so readers never see a runtime
        // that has not restored.
        instance.restore();
        // Published before the first evaluation, so until a result arrives the readers answer with
        // their defaults.
        runtime = instance;
        fetcher.evaluate(RequestType.REAPPLY, null);
        executor.execute(fetcher);
        // This is reached only if every step above returned. A throw leaves the id stored for the
        // crash guard at the next start.
        configCache.clearStoredId();
    }

    /** The value the running experiments give the integer variable {@code name}, else the default. */
    public static int getIntegerVariable(String name, int defaultValue) {
        AppInstance instance = runtime;
        return instance == null ? defaultValue : new IntVariableReader(defaultValue, name, instance.getOptions()).compute();
    }

    /** The value the running experiments give the string variable {@code name}, else the default. */
    public static String getStringVariable(String name, String defaultValue) {
        AppInstance instance = runtime;
        return instance == null ? defaultValue : new StringVariableReader(defaultValue, name, instance.getOptions()).compute();
    }

    /** The tests the app's user is enrolled in, by name; null before setup. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        AppInstance instance = runtime;
        return instance == null ? null : new TestInfoMapReader(instance.getOptions()).compute();
    }

    /** The instant updates and winners that apply to the app's user; null before setup. */
    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        AppInstance instance = runtime;
        return instance == null ? null : new InstantUpdateMapReader(instance.getOptions()).compute();
    }

    /** What the runtime knows of its metadata; empty before setup. */
    public static EnumSet<ApptimizeMetadataStateFlags> getMetadataStateFlags() {
        return runtime == null ? EnumSet.noneOf(ApptimizeMetadataStateFlags.class) : new MetadataFlagsReader().compute();
    }

    /** The id the experiments bucket the app's user on; null before setup. */
    public static String getClientId() {
        return runtime == null ? null : new ClientIdReader().compute();
    }

    /** The id of this install; null before setup. */
    public static String getDeviceId() {
        return runtime == null ? null : new DeviceIdReader().compute();
    }

    /** The version of the platform the library runs on; null before setup. */
    public static String getSdkVersion() {
        return runtime == null ? null : new SdkVersionReader().compute();
    }

    /** Sets a user attribute that targeting can use; it is shared with the app's other processes. */
    public static void setUserAttribute(String name, Object value) {
        AppInstance instance = runtime;
        if (instance == null) {
            logWarning("The library is not set up: attribute " + name + " is not set");
            return;
        }
        // Setup sets the holder and its tracker before publishing runtime, so a tracker is there
        // once runtime is non-null.
        instance.getTracker().applyChange(Category.DEFAULT, false, Collections.singletonMap(name, value));
        instance.getTracker().onPause();
    }

    /** The value of a user attribute; null if it is not set (or before setup). */
    public static Object getUserAttribute(String name) {
        return runtime == null ? null : new AttributeValueReader(name).compute();
    }

    /** For each variant the user is in (by its id), the values it sets by key; null before setup. */
    public static Map<Long, Map<String, Object>> getContextMap() {
        AppInstance instance = runtime;
        return instance == null ? null : new ContextMapReader(instance.getOptions()).compute();
    }

    /**
     * Runs the code block of the variant of test {@code testName} that the user is enrolled in (else the
     * baseline); a RuntimeException that the block throws is thrown here.
     */
    public static void runTest(String testName, ApptimizeTest test) {
        AppInstance instance = runtime;
        if (instance == null) {
            // Before setup the baseline runs at once on the caller's thread, and whatever it
            // throws passes straight through.
            test.baseline();
            return;
        }
        // The reader returns the block's RuntimeException instead of throwing it, and it is
        // rethrown here on the caller's thread.
        RuntimeException error = new TestRuntimeErrorReader(test, testName, instance.getOptions()).compute();
        if (error != null) {
            throw error;
        }
    }
}
