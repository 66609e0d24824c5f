package com.apptimize;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The running library instance ({@link Apptimize#runtime}): its queue, on which the readers' tasks run,
 * and the live state those tasks read: the latest evaluation result of the engine ({@link LogContext},
 * which this instance listens to), the evaluation context, the ids, the options and the session
 * container with the custom attributes.
 * <p>
 * The setup creates it with the app's context, app key, options and the SdkContext (from ClientFactory),
 * then attaches the parts it has made (engine, evaluation context, session container, hub, ids). A part
 * not attached leaves its readers at their defaults.
 */
public final class AppInstance implements Listener {
    static final String TAG = AppInstance.class.getSimpleName();

    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    private final SdkContext sdkContext;

    private final AtomicReference<ExperimentState> state = new AtomicReference<ExperimentState>(null);
    private final AtomicReference<ConfigSnapshot> snapshot = new AtomicReference<ConfigSnapshot>(null);

    private volatile EvalContext evalContext;
    private volatile Holder holder;
    private volatile MessageHandlerBase hub;
    private volatile Tracker tracker;
    private volatile String deviceId;
    private volatile String clientId;
    private volatile boolean enabled = true;

    AppInstance(Context context, String appKey, ApptimizeOptions options, SdkContext sdkContext) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appKey = appKey;
        this.options = options != null ? options : new ApptimizeOptions();
        this.sdkContext = sdkContext;
    }

    /** The runtime's serial queue (the SdkContext's Serializer). */
    public Serializer getQueue() {
        return sdkContext.getConfiguration();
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
        state.compareAndSet(null, engine.getLastResult());
    }

    /** A result of the engine (called on the main thread); a null state means "unchanged". */
    @Override
    public void onResult(int code, ConfigSnapshot snapshot, ExperimentState state, Map<Integer, Integer> values) {
        if (snapshot != null) {
            this.snapshot.set(snapshot);
        }
        if (state != null) {
            this.state.set(state);
        }
    }

    /** The latest evaluation result, or null if there is none yet (or the instance was shut down). */
    ExperimentState getState() {
        return isEnabled() ? state.get() : null;
    }

    /** The latest experiment snapshot that came with a result, or null. */
    ConfigSnapshot getSnapshot() {
        return isEnabled() ? snapshot.get() : null;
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

    /** The attribute store shared with the app's other processes. */
    void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    Tracker getTracker() {
        return tracker;
    }

    void setHub(MessageHandlerBase hub) {
        this.hub = hub;
    }

    MessageHandlerBase getHub() {
        return hub;
    }

    /** The id of this install, stored in the app's preferences (made on first use). */
    String getDeviceId() {
        if (deviceId == null) {
            synchronized (this) {
                if (deviceId == null) {
                    deviceId = AppUtils.readStoredValue(context, sdkContext);
                }
            }
        }
        return deviceId;
    }

    /** The id of the app's user that the experiments are bucketed on (the device id unless set). */
    String getClientId() {
        String id = clientId;
        return id != null ? id : getDeviceId();
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    boolean isEnabled() {
        return enabled && !Apptimize.appIdListed;
    }

    /** Stops answering from the evaluation results (kill switch): the readers give their defaults. */
    void shutdown() {
        enabled = false;
        ApptimizeLog.warningTagged(TAG, "The app key " + appKey + " is listed as disabled: the library answers with defaults");
    }
}
