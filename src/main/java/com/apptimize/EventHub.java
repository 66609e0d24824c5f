package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the view-tree store that the experiment config changed: the listeners run on the main thread
 * under the dispatcher's guard.
 */
public class EventHub {
    private final ActivityDispatcher dispatcher;
    private final SdkContext context;
    private final List<EventHubListener> listeners = new CopyOnWriteArrayList<EventHubListener>();

    public EventHub(ActivityDispatcher dispatcher, SdkContext context) {
        this.dispatcher = dispatcher;
        this.context = context;
    }

    void addListener(EventHubListener listener) {
        listeners.add(listener);
    }

    /** The config changed (called by the runtime when new experiment results apply). */
    public void notifyChanged() {
        for (final EventHubListener listener : listeners) {
            dispatcher.runLater(new CallCounter() {
                @Override
                public void run() {
                    listener.onChanged();
                }

                @Override
                public String getName() {
                    return Internals.nameOf(listener);
                }
            });
        }
    }
}
