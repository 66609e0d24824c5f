/*
 * Holds a persisted on/off switch that, when on, makes callers skip network work; otherwise it
 * reports whether the device is offline. The constructor binds a method through MethodBinder to
 * get an EventTracker, loads the stored flag from PreferenceStore and, when a value is passed,
 * applies it through setEnabled, which sets the flag, dispatches it through the tracker and stores
 * it. The offline check is static and its result is cached for one second across all instances.
 * The lifecycle callbacks do nothing, and getStateValue exposes the flag as 1 or 0.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkGate implements Lifecycle {

    private static final String TAG = NetworkGate.class.getSimpleName();
    private static final String[] STRINGS = decodeAll(new String[]{
            "", "", "", "", "", "", "", "", ""
    });

    private final Context appContext;
    private EventTracker delegate;
    private boolean enabled = false;
    private SdkContext settings;
    /**
     * Clock time of the last real connectivity check, shared by all instances; null until the
     * first call.
     */
    public static Long lastCheckTime = null;
    /**
     * Result of the last check, returned unchanged until a second has passed.
     */
    private static boolean offline;

    public NetworkGate(Context context, Boolean enabled, SdkContext settings) {
        this.appContext = context.getApplicationContext();
        this.settings = settings;
        try {
            this.delegate = new MethodBinder(this)
                    .addMethod(STRINGS[2], NetworkGate.class.getDeclaredMethod("", boolean.class))
                    .build(settings.getSession());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, STRINGS[3], e);
        }

        // The stored value is read first; a non-null argument then overrides it and is written
        // back through setEnabled.
        this.enabled = PreferenceStore.getInstance().getBoolean(context, STRINGS[4], false);
        if (null != enabled) {
            setEnabled(enabled);
        }
    }

    // Each entry is XOR-masked with a repeating five-value key
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 66;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 30;
                        break;
                    default:
                        mask = 82;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            encoded[i] = new String(chars).intern();
        }
        return encoded;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public synchronized long getStateValue() {
        return enabled ? 1L : 0L;
    }

    /**
     * When the switch is on, returns true without looking at connectivity.
     */
    public synchronized boolean shouldSkipNetwork() {
        if (enabled) {
            ApptimizeLog.debugTaggedNoTrace(TAG, STRINGS[5]);
            return true;
        }
        return isOffline(appContext, settings.getClock());
    }

    // The cached flag is true when no active network was found; rechecked at most once per second
    public static synchronized boolean isOffline(Context context, ServerClock clock) {
        long currentTime = clock.elapsedTime();
        // Example: a check at 5000 is reused by a call at 5999, and a call at 6000 checks again.
        if (null == lastCheckTime || currentTime >= lastCheckTime + 1000L) {
            // Skip the check when the permission is missing
            if (context.getApplicationContext().checkCallingOrSelfPermission(STRINGS[8]) == PackageManager.PERMISSION_GRANTED) {
                NetworkInfo info = ((ConnectivityManager) context.getSystemService(STRINGS[7])).getActiveNetworkInfo();
                // No active network, or one neither connected nor connecting, counts as offline.
                if (null == info || !info.isConnectedOrConnecting()) {
                    ApptimizeLog.debugTaggedNoTrace(NetworkGate.TAG, STRINGS[6]);
                    offline = true;
                    // When Guard.controlFlag is nonzero, the result is false in every branch.
                    if (Guard.controlFlag != 0) {
                        offline = false;
                    }
                } else {
                    offline = false;
                }
                if (Guard.controlFlag != 0) {
                    offline = false;
                }
            } else {
                // Without the permission the device is treated as online.
                offline = false;
            }
            // Updated only when a check ran, so the one-second window starts at the last real
            // check.
            lastCheckTime = currentTime;
        }
        return offline;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        // The flag is set before dispatching, so getStateValue already returns the new value while
        // the dispatch runs.
        setEnabledInternal(enabled);
        Object[] values = {enabled};
        delegate.dispatch(STRINGS[0], delegate.getSource(), values);
        // Written on every call, even when the value did not change.
        PreferenceStore.getInstance().putBoolean(appContext, STRINGS[1], enabled);
    }

    private synchronized void setEnabledInternal(boolean value) {
        this.enabled = value;
    }
}
