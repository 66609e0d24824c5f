package com.apptimize;

import android.content.Context;
import android.text.format.DateUtils;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DevicePairingManager {

    /**
     * Log tag
     */
    public static final String logTag = DevicePairingManager.class.getSimpleName();
    final Context context;
    final AtomicBoolean backgroundPending = new AtomicBoolean(false);
    final AtomicBoolean forceEnabled = new AtomicBoolean(false);
    private final AtomicReference<Future<?>> pendingTask = new AtomicReference<>(null);
    final AtomicReference<String> cachedSession = new AtomicReference<>(null);
    private final AtomicReference<ApptimizeSessionReporter> listener = new AtomicReference<>(null);
    final ApiClient apiClient;
    final String userId;
    final String appKey;
    final String deviceId;
    private final boolean pairingEnabled;

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Creates a new DevicePairingManager and optionally start a background task to check pairing.
     *
     * @param context Used to read preferences
     */
    public DevicePairingManager(final Context context, final ParseContext parseContext, final String userId,
                                final String deviceId, final String appKey, final ApiClient apiClient,
                                final ApptimizeOptions options, final Properties properties) {
        this.apiClient = apiClient;
        this.appKey = appKey;
        this.context = context;
        this.deviceId = deviceId;
        this.userId = userId;

        // Test for force enable property first
        Boolean enabledByProperty = PropertiesUtil.getDevicePairingEnabled(properties);
        if (enabledByProperty != null) {
            pairingEnabled = enabledByProperty;
        } else {
            pairingEnabled = options.isDevicePairingEnabled();
        }
        //suppress device pairing in a debuggable build when developer mode is disabled
        if (pairingEnabled && (!AppUtils.isDebuggable(context, parseContext) || !options.isDeveloperModeDisabled())) {
            //a property, a debuggable build or a stored preference forces pairing on
            if (!PropertiesUtil.isPairingForced(properties) && !AppUtils.isDebuggable(context, parseContext) &&
                    !PreferenceStore.getInstance().getBoolean(context, strings[0], false) &&
                    !PreferenceStore.getInstance().getBoolean(context, strings[1], false)) {
                startSessionCheck();
            } else {
                forceEnabled.set(true);
            }
        }
    }

    // Alternate constructor that sets the active and pairing-enabled states directly
    public DevicePairingManager(final Context context, final ParseContext parseContext, final String userId,
                                final String deviceId, final String appKey, final ApiClient apiClient,
                                final boolean active, final boolean pairingEnabled)
    {
        this.apiClient = apiClient;
        this.appKey = appKey;
        this.context = context;
        this.deviceId = deviceId;
        this.userId = userId;

        forceEnabled.set(active);
        this.pairingEnabled = pairingEnabled;
    }

    private void startSessionCheck() {
        // Reload the cached pairing session id, if it is still valid
        cachedSession.set(loadSession(context));
        final Future<?> task = pendingTask.get();
        if (forceEnabled.get() || cachedSession.get() == null || appKey == null) {
            return;
        }
        // Start pairing check process
        if (task == null || task.isDone()) {
            pendingTask.set(ExecutorHolder.executor.submit(new PairingTask(this)));
        }
    }

    /**
     * Is this DevicePairingManager currently active?
     *
     * @return true if pairing is forced on or a valid cached pairing session exists, false otherwise.
     */
    public boolean isActive() {
        final String cached = cachedSession.get();
        return forceEnabled.get() || cached != null;
    }

    /**
     * Blocks until it is determined that we are or are not paired.
     * Returns true if the device and application are paired immediately before the method returns
     */
    public boolean waitForPairing() {
        final Future<?> task = pendingTask.get();
        if (task != null) {
            try {
                task.get();
            } catch (InterruptedException e) {
                ApptimizeLog.errorThrowable(logTag, strings[9], e);
            } catch (ExecutionException e) {
                ApptimizeLog.errorThrowable(logTag, strings[11], e);
            }
            pendingTask.set(null);
            boolean pending = backgroundPending.get();
            if (pending) {
                forceEnabled.set(true);
                clearSession(context);
            } else {
                ApptimizeLog.error(logTag, strings[10] + cachedSession.get());
            }
        }
        return forceEnabled.get();
    }

    /**
     * Returns whether this instance of DevicePairingManager supports device pairing.
     */
    public boolean isPairingEnabled() {
        return pairingEnabled;
    }

    /**
     * Writes a flag to the preferences and logs the change.
     *
     * @param context The context used for caching attributes
     */
    public static void clearSession(final Context context) {
        PreferenceStore.getInstance().putBoolean(context, strings[8], true);
        ApptimizeLog.debug(logTag, strings[7]);
    }

    /**
     * Registers the pairing hooks on the given value resolver while pairing is enabled but not yet active.
     */
    public void attachTo(ValueResolver resolver) {
        if (resolver == null) {
            return;
        }
        if (!pairingEnabled || forceEnabled.get()) {
            return;
        }
        new SessionRequest(context).register(resolver);
        resolver.addCallback(new SessionObserver(this));
    }

    /**
     * Sets the reporter listener which will be updated when the session state changes.
     *
     * @param listener The new listener to be notified.
     */
    public void setListener(final ApptimizeSessionReporter listener) {
        this.listener.set(listener);
    }

    final void notifyListener() {
        if (listener.get() != null) {
            listener.get().setDebug(forceEnabled.get() && pairingEnabled);
        }
    }

    /**
     * Generates a new session and cache its key.
     *
     * @param context The context with which to access the cache
     * @return The new session
     */
    public static String generateSession(final Context context) {
        final Date oneHourLater = new Date(new Date().getTime() + DateUtils.HOUR_IN_MILLIS);
        final SecureRandom generator = new SecureRandom();
        final String session = String.format(strings[3], generator.nextInt(65535), generator.nextInt(65535));

        PreferenceStore.getInstance().putString(context, strings[5], session);
        PreferenceStore.getInstance().putDate(context, strings[4], oneHourLater);
        PreferenceStore.getInstance().putBoolean(context, strings[2], false);
        return session;
    }

    /**
     * Gets the session from cache (and check whether it expired or not).
     *
     * @param context The context with which to access the cache
     * @return The pairing session ID or null if none is available
     */
    public static String loadSession(final Context context) {
        final String session = PreferenceStore.getInstance().getString(context, strings[13], null);
        final Date expiry = PreferenceStore.getInstance().getDate(context, strings[12], null);
        return session
                != null && expiry != null && !expiry.before(new Date()) ?
                session : null;
    }

    /**
     * Retrieves the existing pairing session ID and writes a new expiration date to the cache to extend the session.
     *
     * @param context The context used to read and cache attributes
     * @return The renewed pairing session ID
     */
    public static String renewSession(final Context context) {
        final String session = loadSession(context);
        if (session == null) {
            return null;
        }
        final Date oneHourLater = new Date(new Date().getTime() + DateUtils.HOUR_IN_MILLIS);
        PreferenceStore.getInstance().putDate(context, strings[6], oneHourLater);

        return session;
    }

    final void retryCheck() {
        startSessionCheck();
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }
}
