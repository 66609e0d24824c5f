/*
 * A record type with no fields of its own: create supplies a builder set up with
 * ClientContext.HEADER, and writeFields adds nothing to the JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EventRecord extends BaseRecord {

  public static RecordSource<?> create() {
    return new ConcreteRequestBuilder(ClientContext.HEADER);
  }

  protected EventRecord(RecordSource<?> builder) {
    super(builder);
  }

  @Override
  protected void writeFields(JSONObject json) throws JSONException {
    // no fields beyond the base record
  }
}
