package com.apptimize;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucketing node: it places a (scope, key) pair, e.g. an app key and a user, in one of {@code size}
 * buckets, seeded with its own seed. The allocations below it ({@link NetworkEvent}) select the
 * bucket ranges they cover.
 */
public class ClickEvent implements Message2 {
    static final String KIND = "seed";

    private final String seed;
    private final int size;
    private final List<Message2> children;

    public ClickEvent(String seed, int size, List<Message2> children) {
        this.seed = seed;
        this.size = size;
        this.children = children == null ? Collections.<Message2>emptyList() : Collections.unmodifiableList(new ArrayList<Message2>(children));
    }

    ClickEvent(JSONObject json, ParseContext context) throws JSONException, ConfigException2 {
        this(json.optString("seed", ""), json.getInt("size"), ExperimentTree.nodesFromJson(json.optJSONArray("children"), context));
    }

    /** The bucket, in {@code [0, size)}, of the given scope and key. */
    public Integer getBucket(String scope, String key) {
        CRC32 crc = new CRC32();
        crc.update((seed + '\u0000' + scope + '\u0000' + key).getBytes(Charset.forName("UTF-8")));
        return size <= 0 ? 0 : (int) (crc.getValue() % size);
    }

    @Override
    public List<Message2> getChildren() {
        return children;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.acceptClickEvent(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("kind", KIND);
        json.put("seed", seed);
        json.put("size", size);
        json.put("children", ExperimentTree.nodesToJson(children));
        return json;
    }
}
