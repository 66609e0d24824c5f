package com.apptimize;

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
        AppInstance instance = runtime;
        return instance != null ? instance.getHub() : null;
    }

    /** Logs a warning for the app under the facade's tag. */
    static void logWarning(String message) {
        ApptimizeLog.warningTagged(TAG, message);
    }

    /**
     * The kill switch: the config cache found this app's id on the list of disabled apps. The running
     * instance is shut down, so the readers answer with their defaults.
     */
    static void onAppIdListed() {
        appIdListed = true;
        AppInstance instance = runtime;
        if (instance != null) {
            instance.shutdown();
        }
    }
}
