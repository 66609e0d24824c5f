package com.apptimize;

/**
 * Where the live (dashboard) session connects: the server address (a {@code ws://} or {@code wss://} URL,
 * given by the setup; no address is built in), the app key it authenticates with, and the name of the app
 * instance (null for the default identity).
 */
public class AppConfig {
    private final String serverUrl;
    private final String appKey;
    private final String instanceName;

    /**
     * Values are stored as given, without checks. The setup passes the options' device name as the
     * instance name.
     */
    public AppConfig(String serverUrl, String appKey, String instanceName) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.instanceName = instanceName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
