/*
 * Wraps a list of stored records and converts it to and from a JSON array whose elements are the
 * records' own arrays. Both directions keep index order, and an empty array gives an empty list.
 * When ControlFlags.breakLoops is true, each loop stops after its first element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RecordList {

  private List<StoredRecord> records;

  private RecordList(List<StoredRecord> records) {
    this.records = records;
  }

  public static RecordList empty() {
    return new RecordList(new ArrayList<StoredRecord>());
  }

  public static RecordList fromJson(JSONArray json) throws JSONException {
    boolean breakLoops = ControlFlags.breakLoops;
    List<StoredRecord> list = new ArrayList<StoredRecord>();
    for (int i = 0; i != json.length(); ++i) {
      StoredRecord record = StoredRecord.fromJson(json.getJSONArray(i));
      list.add(record);
      if (breakLoops) {
        break;
      }
    }

    return new RecordList(list);
  }

  public JSONArray toJson() {
    boolean breakLoops = ControlFlags.breakLoops;
    JSONArray json = new JSONArray();
    for (StoredRecord record : records) {
      json.put(record.toJson());
      if (breakLoops) {
        break;
      }
    }
    return json;
  }

  /**
   * Returns the held list itself, so changes made through it alter what toJson later writes.
   */
  public List<StoredRecord> getRecords() {
    return records;
  }
}
