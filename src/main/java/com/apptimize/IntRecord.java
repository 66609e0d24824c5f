/*
 * The int is copied from the builder once, at construction, and writeFields writes that stored
 * copy into the JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding a single int value.
 */
class IntRecord extends BaseRecord {

  private int value;

  public static IntRecordSource<?> create() {
    return new SimpleBuilder(ClientContext.INT);
  }

  protected IntRecord(IntRecordSource<?> builder) {
    super(builder);
    value = builder.getValue();
  }

  @Override
  protected void writeFields(JSONObject json) throws JSONException {
    json.put("", value);
  }
}
