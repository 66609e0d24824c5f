package com.apptimize;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the app's configuration from the server (a conditional GET: the Last-Modified value of the last
 * answer goes out with the next request) and hands a fetched tree to the evaluation engine. It is the
 * runtime's {@link ValueResolver}: its callbacks hear when a fetch finished (with the configuration's
 * metadata) or came to nothing. Each {@link #run()} is one fetch; the setup starts the first, the refresh
 * timer the next ones. With no server address nothing is fetched.
 */
class ConfigFetcher implements Runnable, ValueResolver, ConnectionListener<JSONObject> {
    static final String TAG = ConfigFetcher.class.getSimpleName();
    static final String LAST_MODIFIED_TIMESTAMP = "lastModifiedTimestamp";

    private final AppInstance instance;
    private final LogContext engine;
    private final ApiClient apiClient;
    private final ConfigCache configCache;
    private final String url;
    private final String sessionId;
    /**
     * This is a copy-on-write list so that callbacks can be added while a fetch is reporting to
     * them.
     */
    private final List<ResolverCallback> callbacks = new CopyOnWriteArrayList<ResolverCallback>();
    private final AtomicInteger serial = new AtomicInteger();
    /**
     * These fields are written in the listener callbacks and read by run() and finish(), which may
     * run on different threads.
     */
    private volatile String lastModified;
    private volatile long lastModifiedTime;

    ConfigFetcher(AppInstance instance, LogContext engine, ApiClient apiClient, ConfigCache configCache, String url,
                  String sessionId) {
        this.instance = instance;
        this.engine = engine;
        this.apiClient = apiClient;
        this.configCache = configCache;
        this.url = url;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        // With no server address, no callback is told anything: neither onFinish nor onCancel
        // runs.
        if (url == null) {
            return;
        }
        // The first fetch has no Last-Modified value to send; later ones send the value from the
        // last 200 answer.
        apiClient.fetchObject(url, lastModified, this);
    }

    /** Asks the engine to evaluate the tree (null: the stored one) for the app's user, in the session's current context. */
    void evaluate(RequestType type, ExperimentTree tree) {
        Holder session = instance.getHolder();
        // The context is rebuilt from the session just before queueing, so the engine sees the
        // current targeting state.
        instance.setEvalContext(new EvalContext(session.getTargetedVariants(), session.getImpressedVariants(), session.getScreenName(),
                session.getCoreStateTime(), session.getCustomAttributes(), DeviceInfo.current(), -1));
        ExperimentState last = instance.getState();
        ConfigSnapshot snapshot = instance.getSnapshot();
        // Each request gets a higher serial than the one before it.
        engine.enqueue(type, serial.incrementAndGet(), tree, false, instance.getClientId(), sessionId, false,
                snapshot != null ? snapshot : new ConfigSnapshot(),
                last != null ? last.getActiveIds() : new HashSet<Long>(), new HashSet<Long>(), true,
                instance.getEvalContext(), instance.getClientId(), new HashMap<Integer, Integer>());
    }

    @Override
    public ResolvedValue resolve(ValueKey key) {
        // Values are never resolved here; this class only reports fetch outcomes through its
        // callbacks.
        return null;
    }

    @Override
    public void addCallback(ResolverCallback callback) {
        callbacks.add(callback);
    }

    /** 200: the new configuration. */
    @Override
    public void onConnected(JSONObject result, HttpURLConnection connection) {
        // The headers are stored before parsing, so the next request sends this answer's
        // Last-Modified even when its tree could not be read.
        lastModified = connection.getHeaderField("Last-Modified");
        lastModifiedTime = connection.getLastModified();
        // The raw answer is cached before it is parsed as a tree.
        configCache.applyRemoteConfig(result);
        try {
            evaluate(RequestType.STORE, ExperimentTree.fromJson(result, instance.getSdkContext()));
        } catch (Exception e) {
            ApptimizeLog.warningThrowable(TAG, "The fetched configuration could not be read", e);
            cancel();
            return;
        }
        finish();
    }

    /** 304: the configuration did not change. */
    @Override
    public void onNotModified() {
        finish();
    }

    /** The request failed. */
    @Override
    public void onFailure(HttpURLConnection connection) {
        // Failed and skipped requests both report onCancel and leave lastModified as it was.
        cancel();
    }

    /** The request was skipped: the library is offline. */
    @Override
    public void onSkipped() {
        cancel();
    }

    private void finish() {
        Map<String, String> attrs = new HashMap<String, String>();
        // A value of 0 means the server sent no Last-Modified, and the attribute is then left out.
        // On a 304, the time from the last 200 is reported again.
        if (lastModifiedTime > 0) {
            attrs.put(LAST_MODIFIED_TIMESTAMP, Long.toString(lastModifiedTime));
        }
        for (ResolverCallback callback : callbacks) {
            callback.onFinish(attrs);
        }
    }

    private void cancel() {
        for (ResolverCallback callback : callbacks) {
            callback.onCancel();
        }
    }
}
