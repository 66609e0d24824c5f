package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The offline switch and the connectivity check (NetworkGate; shouldSkipNetwork() true = do not use the
 * network). The setup's gate is held privately by the API client, so the tests make one over the setup's
 * SdkContext.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkGateTest {
    /**
     * lastCheckTime is static and shared by every gate, so a time left by one test would let the
     * next test reuse a cached check result; it is cleared after each test.
     */
    @After
    public void reset() {
        NetworkGate.lastCheckTime = null;
    }

    /**
     * The method bound for the other processes has a blank name, so no delegate is built: setEnabled sets the
     * switch and then throws a NullPointerException before the value is stored in the preferences.
     */
    @Test
    public void offlineSwitchTurnsTheGateOff() {
        AppInstance runtime = Setups.start();
        Context app = RuntimeEnvironment.getApplication();
        NetworkGate gate = new NetworkGate(app, null, runtime.getSdkContext());
        assertFalse(gate.shouldSkipNetwork());
        try {
            gate.setEnabled(true);
            fail("no delegate: setEnabled throws");
        } catch (NullPointerException expected) {
        }
        // The switch is set before setEnabled throws, so the gate reports enabled even though the
        // call failed.
        assertTrue(gate.isEnabled());
        assertTrue(gate.shouldSkipNetwork());
        // not stored: a new gate starts online
        assertFalse(new NetworkGate(app, null, runtime.getSdkContext()).isEnabled());
        // a value given to the constructor goes through setEnabled, so it throws as well
        try {
            new NetworkGate(app, Boolean.FALSE, runtime.getSdkContext());
            fail("no delegate: the constructor throws");
        } catch (NullPointerException expected) {
        }
    }

    /**
     * The check asks for the permission under its blank name, which the app never holds, so it does not look at
     * the ConnectivityManager: with no active network the gate still reports online. The result is kept for a
     * second of the elapsed clock.
     */
    @Test
    public void connectivityCheckRunsAtMostOncePerSecond() {
        AppInstance runtime = Setups.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkGate gate = new NetworkGate(app, null, runtime.getSdkContext());
        // Cleared after construction so the first shouldSkipNetwork call below starts a fresh
        // one-second window and records its own time.
        NetworkGate.lastCheckTime = null;
        assertFalse(gate.shouldSkipNetwork());
        long first = NetworkGate.lastCheckTime;
        // 999 ms is still inside the window: the cached result is used and the stored time stays
        // at first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertFalse(gate.shouldSkipNetwork());
        assertEquals(first, (long) NetworkGate.lastCheckTime);
        // The 1000th millisecond closes the window, so the check runs again and stores first +
        // 1000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(gate.shouldSkipNetwork());
        assertEquals(first + 1000, (long) NetworkGate.lastCheckTime);
    }
}
