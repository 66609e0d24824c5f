/*
 * Both times are copied from a TimedBuilder at construction and written by writeFields, start
 * first; nothing checks that the start comes before the end.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record holding a start and an end time.
 */
class RangeRecord extends BaseRecord {

  private long startTime;
  private long endTime;

  public static TimedBuilder<?> create() {
    return new RangeRecordSourceImpl(ClientContext.RANGE);
  }

  protected RangeRecord(TimedBuilder<?> builder) {
    super(builder);
    startTime = builder.getStartTime();
    endTime = builder.getEndTime();
  }

  @Override
  protected void writeFields(JSONObject json) throws JSONException {
    json.put("", startTime);
    json.put("", endTime);
  }
}
