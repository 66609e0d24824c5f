package com.apptimize;

import java.util.Map;

/**
 * Bridge to a third-party analytics library found by reflection: the library's events are forwarded to it.
 */
public interface BridgeApi {
    /**
     * Whether the bridged library was found by reflection.
     */
    boolean isAvailable();

    String getName();

    void sendWithAttributes(String eventName, Map<String, String> attributes);

    void sendWithTags(String eventName, String[] tags);
}
