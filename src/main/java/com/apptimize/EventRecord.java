package com.apptimize;

import org.json.JSONObject;

class EventRecord extends BaseRecord {

  public static RecordSource<?> create() {
    return new HeaderRecordSource(ClientContext.HEADER);
  }

  protected EventRecord(RecordSource<?> builder) {
    super(builder);
  }

  @Override
  protected void writeFields(JSONObject json) {
    // no fields beyond the base record
  }
}
