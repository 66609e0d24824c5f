/*
 * Takes a name, a key and a property map from a ParamsBuilder. writeFields writes the name, the
 * key's own value from getKey and the properties as a nested JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding a name, a key and a map of properties.
 */
class KeyedRecord extends BaseRecord {

  private final String name;
  private final KeyType key;
  private final Map<String, Object> properties;

  public static ParamsBuilder<?> create() {
    return new KeyedRecordSourceImpl(ClientContext.KEYED);
  }

  protected KeyedRecord(ParamsBuilder<?> builder) {
    super(builder);
    name = builder.getName();
    key = builder.getKey();
    // The properties are copied into a new HashMap and wrapped read-only, so later changes to the
    // builder's map do not reach this record.
    properties = Collections.unmodifiableMap(new HashMap<String, Object>(builder.getProperties()));
  }

  @Override
  protected void writeFields(JSONObject json) throws JSONException {
    json.put("", name);
    json.put("", key.getKey());
    json.put("", new JSONObject(properties));
  }
}
