package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the experiment tree. {@link #accept(EventFilter)} calls the visitor method for the node's
 * kind and returns its result; {@link #getChildren()} gives the nodes directly below it (never null);
 * {@link #toJson()} writes the node in the form {@link ExperimentTree#nodeFromJson} reads.
 */
public interface Message2 {
    List<Message2> getChildren();

    /**
     * Each node kind calls its own filter method; for example, NetworkEvent calls
     * acceptNetworkEvent.
     */
    boolean accept(EventFilter filter);

    JSONObject toJson() throws JSONException;
}
