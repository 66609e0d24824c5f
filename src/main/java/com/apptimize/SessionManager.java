package com.apptimize;


/**
 * Resets the session state when a hooked reset method of the app runs (see {@link ResetEventHandler})
 * and reports the reset on the diagnostics event bus.
 */
public class SessionManager {
    static final String TAG = SessionManager.class.getSimpleName();
    final Services services;
    private final Holder session;

    public SessionManager(Holder session, EventDispatcher events) {
        this.session = session;
        this.services = new Services(events);
    }

    void reset() {
        // reset posts no event itself; the bus is reached through services.
        session.refresh();
    }

    /** What the session manager uses. */
    static class Services {
        private final EventBus bus;

        Services(EventDispatcher events) {
            this.bus = new EventBus(events);
        }

        EventBus eventBus() {
            return bus;
        }
    }

    /** Posts diagnostic events to the event reporter. */
    static class EventBus {
        private final EventDispatcher events;

        EventBus(EventDispatcher events) {
            this.events = events;
        }

        void post(EventType type) {
            // With a null dispatcher post does nothing instead of throwing.
            if (events != null) {
                events.trackEvent(type);
            }
        }
    }
}
