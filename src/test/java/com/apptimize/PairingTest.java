package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The setup's pairing manager is kept only inside the wiring it makes, so each test makes one as the
 * setup does, with the setup's context, ids and options (the build is not debuggable here).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private AppInstance runtime;
    private Context app;

    @Before
    public void setUp() {
        runtime = Setups.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The gate's check time is static; clearing it keeps a check made through this test's
        // ApiClient from being reused by the next test.
        NetworkGate.lastCheckTime = null;
    }

    /**
     * Built with the same context, ids and key the setup passes; only options, properties and the
     * client vary per test.
     */
    private DevicePairingManager manager(ApptimizeOptions options, Properties properties, ApiClient client) {
        return new DevicePairingManager(app, runtime.getSdkContext(), runtime.getClientId(), runtime.getDeviceId(),
                "test-app-key", client, options, properties);
    }

    private static Properties property(String name, String value) {
        Properties properties = new Properties();
        properties.setProperty(name, value);
        return properties;
    }

    /** The callbacks the manager puts on the resolver it is attached to (the setup's config fetcher). */
    private static List<ValueResolver.ResolverCallback> hooks(DevicePairingManager manager) {
        final List<ValueResolver.ResolverCallback> callbacks = new ArrayList<>();
        // A stub resolver that resolves nothing and only records the callbacks the manager
        // registers, so the test can count them.
        manager.attachTo(new ValueResolver() {
            @Override
            public ResolvedValue resolve(ValueKey key) {
                return null;
            }

            @Override
            public void addCallback(ResolverCallback callback) {
                callbacks.add(callback);
            }
        });
        return callbacks;
    }

    @Test
    public void unpairedDeviceWatchesEachFetchAndAForcedOneIsPairedAtOnce() {
        DevicePairingManager plain = manager(new ApptimizeOptions(), new Properties(), null);
        assertTrue(plain.isPairingEnabled());
        assertFalse(plain.isActive());
        // session renewal and a new pairing check after each finished fetch
        assertEquals(2, hooks(plain).size());

        DevicePairingManager forced = manager(new ApptimizeOptions(), property(PropertiesUtil.FORCE_PAIRING, "true"), null);
        assertTrue(forced.isActive());
        // A manager that is already active at construction registers no callbacks.
        assertTrue(hooks(forced).isEmpty());
    }

    @Test
    public void propertyDecidesOverTheOptionsAndDisabledPairingIsNeverForced() {
        DevicePairingManager disabled = manager(new ApptimizeOptions().setDevicePairingEnabled(false),
                property(PropertiesUtil.FORCE_PAIRING, "true"), null);
        assertFalse(disabled.isPairingEnabled());
        assertFalse(disabled.isActive());
        assertTrue(hooks(disabled).isEmpty());

        assertFalse(manager(new ApptimizeOptions(), property(PropertiesUtil.DEVICE_PAIRING_ENABLED, "false"), null).isPairingEnabled());
        // The property wins even over options set to false, and surrounding spaces in its value
        // are accepted.
        assertTrue(manager(new ApptimizeOptions().setDevicePairingEnabled(false),
                property(PropertiesUtil.DEVICE_PAIRING_ENABLED, " true "), null).isPairingEnabled());
    }

    @Test
    public void sessionEntriesShareTheBlankKeySoAGeneratedSessionIsNotReadBackAndAClearedOneForcesPairing() {
        // the id's format is blank, so the id is empty; id, expiry and flag go under the one blank key, where
        // the flag written last (a boolean) wins: the session reads back as none and cannot be renewed
        assertEquals("", DevicePairingManager.generateSession(app));
        assertNull(DevicePairingManager.loadSession(app));
        assertNull(DevicePairingManager.renewSession(app));
        assertFalse(manager(new ApptimizeOptions(), new Properties(), null).isActive());

        // clearing writes true under the blank key, which a manager made afterwards reads as "pairing forced"
        DevicePairingManager.clearSession(app);
        assertTrue(manager(new ApptimizeOptions(), new Properties(), null).isActive());
    }

    @Test
    public void pairingCheckOfACachedSessionFailsAtTheBlankCheckAddressAndConfirmsNothing() {
        ApiClient client = new ApiClient(new Config(), new Random(), new Identity(runtime.getDeviceId(), "test-app-key"),
                "test-app-key", runtime.getSdkContext(), new NetworkGate(app, null, runtime.getSdkContext()));
        DevicePairingManager manager = manager(new ApptimizeOptions(), new Properties(), client);
        // The session is set directly, so PairingTask has one to check without going through
        // generateSession.
        manager.cachedSession.set("s");

        // the check address is "" + session: not a URL, so the request fails and the session stays unconfirmed
        new PairingTask(manager).run();
        // The pending flag is cleared even when the request fails, so a later task is not blocked.
        assertFalse(manager.backgroundPending.get());
        assertFalse(manager.waitForPairing());
    }
}
