package com.apptimize;

/**
 * The library's runtime context, made once by {@link ClientFactory}: the diagnostics event reporter,
 * the clock, the serializer, the hook session that keeps parts in step across processes, and the
 * app's name and version. Parsers and the network client see it as a {@link ParseContext}.
 */
public class SdkContext implements ParseContext {

    /** The name and version of the host app. */
    public static class AppInfo {
        private final String name;
        private final String version;

        public AppInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    private final EventDispatcher eventReporter;
    private final Serializer serializer;
    private final Session session;
    /**
     * One clock per context, made here; every caller of getClock shares it.
     */
    private final ServerClock clock = new ServerClock();
    /**
     * Volatile and replaced whole, so a reader sees name and version from the same call; both are
     * null until setAppInfo.
     */
    private volatile AppInfo appInfo = new AppInfo(null, null);

    public SdkContext(EventDispatcher eventReporter, Serializer serializer, Session session) {
        this.eventReporter = eventReporter;
        this.serializer = serializer;
        this.session = session;
    }

    /** The diagnostics event reporter: {@code trackEvent(EventType)}, {@code recordEvent(EventType, Map)}. */
    @Override
    public EventDispatcher getEventReporter() {
        return eventReporter;
    }

    @Override
    public ServerClock getClock() {
        return clock;
    }

    /** The hook session that the cross-process trackers (MethodBinder.build) register with. */
    public Session getSession() {
        return session;
    }

    /** The serializer the library is configured with (handed to Initializer.setUp). */
    public Serializer getSerializer() {
        return serializer;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /** Set by the facade at setup from the app's package info. */
    public void setAppInfo(String name, String version) {
        this.appInfo = new AppInfo(name, version);
    }

    /** What the view-tree store's page tracker needs from the runtime (clock, event reporter). */
    public ParseContext getEnvironment() {
        // The context itself, under a second accessor.
        return this;
    }

    /**
     * Made at field initialisation with null and the default interval, one timer per context.
     */
    private final PollingTimer pollingTimer = new PollingTimer(null, PollingTimer.DEFAULT_INTERVAL_MS);

    /** The timer of the configuration refresh during a live session (the facade sets its task). */
    public PollingTimer getPollingTimer() {
        return pollingTimer;
    }
}
