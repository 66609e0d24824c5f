package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the SDK parameters that {@link LogContext} collects from each evaluated configuration
 * (ParameterBuilder.build()) and keeps the latest; parts that tune themselves from them register a listener.
 */
public class EventTracker2 {

    /** Told of each new set of SDK parameters. */
    public interface ParametersListener {
        void onParameters(Map<String, Object> parameters);
    }

    private volatile Map<String, Object> parameters = Collections.emptyMap();
    private final List<ParametersListener> listeners = new CopyOnWriteArrayList<>();

    public void track(Map<String, Object> parameters) {
        Map<String, Object> copy = Collections.unmodifiableMap(new HashMap<>(parameters));
        this.parameters = copy;
        for (ParametersListener listener : listeners) {
            listener.onParameters(copy);
        }
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void addListener(ParametersListener listener) {
        listeners.add(listener);
    }
}
