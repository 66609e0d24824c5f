package com.apptimize;

/**
 * Options the app passes to the library at setup.
 */
public class ApptimizeOptions {
    /**
     * Defaults: pairing on, developer mode kept, no device name, no server, no marking required.
     */
    private boolean devicePairingEnabled = true;
    private boolean developerModeDisabled = false;
    private String deviceName = null;
    private String serverUrl = null;
    private boolean explicitEnablingRequired = false;

    public ApptimizeOptions() {
    }

    /** Whether this device may be paired with the dashboard (on by default). */
    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    /**
     * Setters return this so the options can be chained at setup.
     */
    public ApptimizeOptions setDevicePairingEnabled(boolean enabled) {
        this.devicePairingEnabled = enabled;
        return this;
    }

    /** Whether a debuggable build is kept from pairing on its own (off by default). */
    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
        this.developerModeDisabled = disabled;
        return this;
    }

    /** The name the dashboard shows for this device; null for the model and the start of the device id. */
    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** The address of the library's server (configuration, results, live session); none is built in. */
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /** Whether visual changes apply only to the activities marked {@link ApptimizeExplicitlyEnabled}. */
    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
        this.explicitEnablingRequired = required;
        return this;
    }

    /**
     * Log levels in ascending severity: ApptimizeLog compares ordinals, so the order matters.
     */
    public enum LogLevel {
        /**
         * Keep the declaration order by severity, because levels are compared by ordinal.
         */
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        /**
         * One letter per level, written before each trace line.
         */
        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        /** The one-letter level tag written in front of each trace line. */
        public String getTag() {
            return tag;
        }
    }
}
