/*
 * Holds an immutable set of saved experiment states keyed by experiment id, a list of variant
 * states and a revision number, and converts it to and from JSON. fromJson parses the experiments
 * object, the variants array and the revision, then the checking constructor copies them into
 * unmodifiable collections. toJson writes the same three parts back. The string wrappers swallow
 * JSONException and return null, so callers must handle a null snapshot or string.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {
  private static final String logTag = ConfigSnapshot.class.getSimpleName();
  /**
   * Unmodifiable copy taken at construction, so later changes to the caller's map do not show
   * here.
   */
  private final Map<Long, SavedState> experiments;
  private final List<SavedState> variants;
  private final long revision;
  private static final String[] strings;

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  // Reverses the XOR obfuscation of the string table
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 94;
          break;
        case 1:
          key = 2;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 124;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  ConfigSnapshot() {
    this.experiments = Collections.unmodifiableMap(new HashMap<Long, SavedState>());
    this.variants = Collections.unmodifiableList(new ArrayList<SavedState>());
    this.revision = 1L;
  }

  ConfigSnapshot(Map<Long, SavedState> experiments, List<SavedState> variants, long revision) {
    // Both collections must be non-null; otherwise a NullPointerException is thrown and no
    // snapshot is built.
    if ((experiments != null) && (variants != null)) {
      this.experiments = Collections.unmodifiableMap(new HashMap<Long, SavedState>(experiments));
      this.variants = Collections.unmodifiableList(new ArrayList<SavedState>(variants));
      this.revision = revision;
      return;
    }
    throw new NullPointerException();
  }

  public Map<Long, SavedState> getExperiments() {
    return this.experiments;
  }

  public static ConfigSnapshot fromJson(JSONObject json, ParseContext context) throws JSONException {
    Map experimentMap = parseExperiments(json, context);
    List variantList = parseVariants(json, context);
    // getLong throws JSONException when the revision is missing or not numeric, which fails the
    // whole parse.
    long revision = json.getLong(strings[8]);
    return new ConfigSnapshot(experimentMap, variantList, revision);
  }

  private static Map<Long, SavedState> parseExperiments(JSONObject json, ParseContext context) throws JSONException {
    int state = Guard.state;
    HashMap result = new HashMap();
    JSONObject experimentsJson = json.getJSONObject(strings[1]);
    Iterator keys = experimentsJson.keys();
    while (keys.hasNext()) {
      String key = (String)keys.next();
      long id;
      try {
        // Keys must be decimal longs; a key such as "abc" fails the parse with a JSONException
        // that carries the key.
        id = Long.parseLong(key);
      } catch (NumberFormatException e) {
        throw new JSONException(strings[2] + key);
      }
      JSONObject experimentJson = experimentsJson.getJSONObject(key);
      SavedState savedState = SavedState.fromJson(experimentJson, context);
      try {
        // The id inside each parsed state must match its key (key "42" needs info id 42);
        // otherwise the parse fails.
        if (Long.valueOf(id).equals(savedState.info.getId())) {
          result.put(Long.parseLong(key), savedState);
          if (state != 0) {
            break;
          }
        } else {
          throw new JSONException(strings[0]);
        }
      } catch (NumberFormatException e) {
        throw e;
      }
    }
    return result;
  }

  private static List<SavedState> parseVariants(JSONObject json, ParseContext context) throws JSONException {
    int state = Guard.state;
    ArrayList result = new ArrayList();
    JSONArray variantsJson = json.getJSONArray(strings[6]);
    try {
      for (int i = 0; i < variantsJson.length(); i++) {
        Object variant = null;
        try {
          JSONObject variantJson = variantsJson.getJSONObject(i);
          // Any JSONException here is logged and leaves variant null, which routes the entry to
          // the legacy parser below.
          variant = SavedState.fromJson(variantJson, context);
        } catch (JSONException e) {
          ApptimizeLog.debug(logTag, strings[7]);
        }
        // Fall back to the older format when the entry cannot be parsed directly
        if (variant == null) {
          JSONObject variantJson = variantsJson.getJSONObject(i);
          // A JSONException raised on this path is not caught inside the loop and ends the whole
          // parse.
          variant = SavedStateConverter.convert(LegacyStateParser.parse(variantJson));
        }
        // Entries that neither parser produced are dropped, so the list can be shorter than the
        // array.
        if (variant != null) {
          result.add(variant);
        }
        if (state != 0) {
          return result;
        }
      }
      return result;
    } catch (JSONException e) {
      throw e;
    }
  }

  /**
   * Returns null both for a null snapshot and when serialization fails, so a null result does not
   * tell the two apart.
   */
  public static synchronized String toJsonString(ConfigSnapshot snapshot) {
    if (snapshot == null) {
      return null;
    }
    try {
      return snapshot.toJson().toString();
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Malformed text and missing or invalid fields all yield null rather than an exception.
   */
  public static synchronized ConfigSnapshot fromJsonString(String text, ParseContext context) {
    try {
      return fromJson(new JSONObject(text), context);
    } catch (JSONException e) {
    }
    return null;
  }

  public synchronized JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    json.put(strings[5], experimentsToJson());
    json.put(strings[4], variantsToJson());
    json.put(strings[3], this.revision);
    return json;
  }

  private synchronized JSONObject experimentsToJson() throws JSONException {
    int state = Guard.state;
    JSONObject result = new JSONObject();
    Iterator iterator = this.experiments.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      JSONObject experimentJson = ((SavedState)entry.getValue()).toJson();
      // Ids are written as decimal strings, the form parseExperiments reads back with
      // Long.parseLong; entries follow HashMap iteration order, not insertion order.
      result.put(String.valueOf(entry.getKey()), experimentJson);
      if (state != 0) {
        break;
      }
    }
    return result;
  }

  private synchronized JSONArray variantsToJson() throws JSONException {
    int state = Guard.state;
    JSONArray result = new JSONArray();
    Iterator iterator = this.variants.iterator();
    while (iterator.hasNext()) {
      SavedState variant = (SavedState)iterator.next();
      JSONObject variantJson = variant.toJson();
      result.put(variantJson);
      if (state != 0) {
        break;
      }
    }
    return result;
  }

  /**
   * The returned list is unmodifiable; callers that need to change it must copy it.
   */
  public List<SavedState> getVariants() {
    return this.variants;
  }

  public long getRevision() {
    return this.revision;
  }
}
