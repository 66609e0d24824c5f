package com.apptimize;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The running library instance ({@link Apptimize#runtime}): its queue, on which the readers' tasks run,
 * and the live state those tasks read: the latest evaluation result of the engine ({@link LogContext},
 * which this instance listens to), the evaluation context, the ids, the options and the session
 * container with the custom attributes.
 * <p>
 * The setup creates it with the app's context, app key, options and the SdkContext (from ClientFactory),
 * then attaches the parts it has made (engine, session container with its attribute store); the hub is the
 * hook session's. A part not attached leaves its readers at their defaults. Each result's snapshot and state
 * are saved beside the stored configuration, and read back ({@link #restore()}) by the next run's setup.
 */
public final class AppInstance implements Listener {
    static final String TAG = AppInstance.class.getSimpleName();
    static final String SNAPSHOT_FILE = "apptimize-snapshot";
    static final String STATE_FILE = "apptimize-state";

    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    private final SdkContext sdkContext;

    /**
     * restore and attachEngine fill these only while they are null, whereas onResult always
     * overwrites them.
     */
    private final AtomicReference<ExperimentState> state = new AtomicReference<ExperimentState>(null);
    private final AtomicReference<ConfigSnapshot> snapshot = new AtomicReference<ConfigSnapshot>(null);

    private volatile EvalContext evalContext;
    private volatile Holder holder;
    private volatile String deviceId;

    AppInstance(Context context, String appKey, ApptimizeOptions options, SdkContext sdkContext) {
        this.context = context;
        this.appKey = appKey;
        this.options = options;
        this.sdkContext = sdkContext;
    }

    /** The runtime's serial queue (the SdkContext's Serializer). */
    public Serializer getQueue() {
        return sdkContext.getSerializer();
    }

    ApptimizeOptions getOptions() {
        return options;
    }

    SdkContext getSdkContext() {
        return sdkContext;
    }

    /** Listens to the engine: its last result and those that follow are this instance's state. */
    void attachEngine(LogContext engine) {
        engine.addListener(this);
        // Listening first and then reading the last result misses nothing. compareAndSet keeps a
        // result that onResult delivered in between.
        state.compareAndSet(null, engine.getLastResult());
    }

    /** A result of the engine (called on the main thread); a null state means "unchanged". */
    @Override
    public void onResult(int code, ConfigSnapshot snapshot, ExperimentState state, Map<Integer, Integer> values) {
        // Memory is updated before the file. A failed save is only logged, and the new value still
        // stands.
        if (snapshot != null) {
            this.snapshot.set(snapshot);
            save(SNAPSHOT_FILE, ConfigSnapshot.toJsonString(snapshot));
        }
        if (state != null) {
            this.state.set(state);
            save(STATE_FILE, ExperimentState.toJsonString(state));
        }
    }

    /** Reads back the snapshot and state that the last run saved; what is not there or does not read back stays unset. */
    void restore() {
        // The setup calls this after attachEngine, so saved values only fill what the engine's
        // last result left null.
        String savedSnapshot = read(SNAPSHOT_FILE);
        String savedState = read(STATE_FILE);
        try {
            snapshot.compareAndSet(null, savedSnapshot == null ? null : ConfigSnapshot.fromJsonString(savedSnapshot, sdkContext));
        } catch (RuntimeException e) {
            ApptimizeLog.warningNoTraceThrowable(TAG, SNAPSHOT_FILE, e);
        }
        try {
            state.compareAndSet(null, savedState == null ? null : ExperimentState.fromJsonString(savedState, sdkContext));
        } catch (RuntimeException e) {
            ApptimizeLog.warningNoTraceThrowable(TAG, STATE_FILE, e);
        }
    }

    private void save(String name, String json) {
        try {
            // A null string writes nothing, so the previous file stays and the next restore reads
            // that.
            if (json != null) {
                Files.write(context.getFileStreamPath(name).toPath(), json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            ApptimizeLog.warningNoTraceThrowable(TAG, name, e);
        }
    }

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read failure, a missing file included, gives null.
            return null;
        }
    }

    /** The latest evaluation result, or null if there is none yet (or the kill switch is on). */
    ExperimentState getState() {
        // The kill switch is checked on every read. Results are still stored behind it, and the
        // shown code never clears the switch.
        return Apptimize.appIdListed ? null : state.get();
    }

    /** The latest experiment snapshot that came with a result, or null. */
    ConfigSnapshot getSnapshot() {
        return Apptimize.appIdListed ? null : snapshot.get();
    }

    /**
     * The value that the latest result gives the dynamic variable {@code name} of the given type, or
     * null if none does: the tree of the result is walked for the bucket of the app key and the result's
     * token (the id the evaluation bucketed with, as AppKeyFilter does).
     */
    Object lookupVariable(String name, String type) {
        ExperimentState current = getState();
        if (current == null) {
            return null;
        }
        ExperimentTree tree = current.getRootNode();
        if (tree == null) {
            return null;
        }
        // A new evaluator walks the whole tree on every lookup; nothing is cached between calls.
        ExperimentEvaluator evaluator = new ExperimentEvaluator(evalContext, appKey, current.getToken());
        tree.accept(new EvaluatorVisitor(evaluator));
        return evaluator.lookupValue(name, type);
    }

    /** The context the engine evaluates with (set by whoever enqueues the evaluation). */
    void setEvalContext(EvalContext evalContext) {
        this.evalContext = evalContext;
    }

    EvalContext getEvalContext() {
        return evalContext;
    }

    /** The session container (custom attributes, targeted and impressed variants, screen name). */
    void setHolder(Holder holder) {
        this.holder = holder;
    }

    Holder getHolder() {
        return holder;
    }

    /** The attribute store shared with the app's other processes (the session container's). */
    Tracker getTracker() {
        // The holder is read once into a local, so the check and the use see the same holder.
        Holder session = holder;
        return session != null ? session.getTracker() : null;
    }

    /** The cross-process hub that the setup attached to the hook session. */
    MessageHandlerBase getHub() {
        return sdkContext.getSession().getHub();
    }

    /** The id of this install, stored in the app's preferences (made on first use). */
    String getDeviceId() {
        // Double-checked with a volatile field, so readStoredValue runs once. If it returns null,
        // it runs again on the next call.
        if (deviceId == null) {
            synchronized (this) {
                if (deviceId == null) {
                    deviceId = AppUtils.readStoredValue(context, sdkContext);
                }
            }
        }
        return deviceId;
    }

    /** The id of the app's user that the experiments are bucketed on: the device id. */
    String getClientId() {
        // The client id is the device id, so the two public getters always agree.
        return getDeviceId();
    }
}
