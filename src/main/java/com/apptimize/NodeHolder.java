/*
 * Immutable snapshot of one evaluation input that round-trips through JSON: fromJson reads the
 * keys toJson writes. The string fields and the tree may be null, and putOpt then leaves them out
 * of the JSON. The id sets are never null: an absent array reads back as an empty set. fromJson
 * parses the tree with the given parse context. LocalStore saves and reloads holders in this JSON
 * form.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored evaluation input: the experiment tree with the device, user, session and app it was fetched
 * for, the enrolled and requested (allow-listed) ids, the SDK label and whether overrides are bypassed.
 */
public class NodeHolder {
    private final String deviceId;
    private final String userId;
    private final String sessionId;
    private final String appName;
    private final String appVersion;
    private final ExperimentTree tree;
    private final Set<Long> enrolled;
    private final Set<Long> requested;
    private final String sdkLabel;
    private final boolean bypassOverrides;

    public NodeHolder(String deviceId, String userId, String sessionId, String appName, String appVersion, ExperimentTree tree, Set<Long> enrolled, Set<Long> requested, String sdkLabel, boolean bypassOverrides) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.sessionId = sessionId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.tree = tree;
        // The caller's set is copied, so later changes to it do not reach the holder; null becomes
        // the shared empty set.
        this.enrolled = enrolled == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<Long>(enrolled));
        this.requested = requested == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<Long>(requested));
        this.sdkLabel = sdkLabel;
        this.bypassOverrides = bypassOverrides;
    }

    public static NodeHolder fromJson(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        JSONObject treeJson = json.optJSONObject("tree");
        // optString with a null default keeps absent keys null instead of empty strings;
        // bypassOverrides defaults to false.
        return new NodeHolder(json.optString("deviceId", null), json.optString("userId", null), json.optString("sessionId", null),
                json.optString("appName", null), json.optString("appVersion", null),
                treeJson == null ? null : ExperimentTree.fromJson(treeJson, context),
                idsFromJson(json.optJSONArray("enrolled")), idsFromJson(json.optJSONArray("requested")),
                json.optString("sdkLabel", null), json.optBoolean("bypassOverrides", false));
    }

    /**
     * A null array gives an empty set, and duplicate ids collapse into one. An element that
     * getLong cannot read as a long throws JSONException and fails the whole parse.
     */
    private static Set<Long> idsFromJson(JSONArray array) throws JSONException {
        Set<Long> ids = new HashSet<Long>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getLong(i));
            }
        }
        return ids;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("deviceId", deviceId);
        json.putOpt("userId", userId);
        json.putOpt("sessionId", sessionId);
        json.putOpt("appName", appName);
        json.putOpt("appVersion", appVersion);
        // The tree is omitted when null, and fromJson gives a null tree when the key is absent.
        if (tree != null) {
            json.put("tree", tree.toJson());
        }
        // The sets are written as arrays in hash-set order, so the order of elements may differ
        // between writes; e.g. {3, 7} could come out as [7,3].
        json.put("enrolled", new JSONArray(enrolled));
        json.put("requested", new JSONArray(requested));
        json.putOpt("sdkLabel", sdkLabel);
        // Always written, so a round trip keeps the flag even when it is false.
        json.put("bypassOverrides", bypassOverrides);
        return json;
    }

    /** The experiment tree (an {@link ExperimentTree}), or null. */
    public TreeNode getTree() {
        return tree;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Set<Long> getEnrolled() {
        return enrolled;
    }

    public Set<Long> getRequested() {
        return requested;
    }

    public boolean getBypassOverrides() {
        return bypassOverrides;
    }
}
