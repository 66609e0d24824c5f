package com.apptimize;

/**
 * Hub of the view-tree store's config-change events. The store registers its listener here, but nothing in
 * the library raises such an event: new results reach the store through {@link EventStore2#applyExperiments}.
 */
public class EventHub {
    public EventHub(ActivityDispatcher dispatcher, SdkContext context) {
    }

    /**
     * Nothing is stored, so a registered listener is never called back.
     */
    void addListener(EventHubListener listener) {
    }
}
