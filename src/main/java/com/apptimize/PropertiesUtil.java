package com.apptimize;

import java.util.Properties;

/**
 * Reads the library's switches from the app's properties (see {@link DevicePairingManager}).
 */
final class PropertiesUtil {
    /**
     * The prefix is the package name plus a dot, for example "com.apptimize.devicePairingEnabled".
     */
    static final String PREFIX = PropertiesUtil.class.getPackage().getName() + ".";
    static final String DEVICE_PAIRING_ENABLED = PREFIX + "devicePairingEnabled";
    static final String FORCE_PAIRING = PREFIX + "forcePairing";

    private PropertiesUtil() {
    }

    /** Whether the properties switch device pairing on or off; null if they do not say. */
    static Boolean getDevicePairingEnabled(Properties properties) {
        String value = properties != null ? properties.getProperty(DEVICE_PAIRING_ENABLED) : null;
        // Boolean.valueOf makes any value other than "true", ignoring case, false; only a missing
        // key gives null.
        return value != null ? Boolean.valueOf(value.trim()) : null;
    }

    /** Whether the properties force pairing on. */
    static boolean isPairingForced(Properties properties) {
        // A missing key reads as "false".
        return properties != null && Boolean.parseBoolean(properties.getProperty(FORCE_PAIRING, "false").trim());
    }
}
