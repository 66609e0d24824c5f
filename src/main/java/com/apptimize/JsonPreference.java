/*
 * Preference adapter that exposes the owning JsonSettingStore's data as a JSONObject under a fixed
 * key and replaces that data from JSON.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonPreference extends Preference<JSONObject> {
  final JsonSettingStore owner;
  private static final String[] strings;

  static {
    String[] encoded = { "", "" };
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
          key = 16;
          break;
        case 1:
          key = 67;
          break;
        case 2:
          key = 68;
          break;
        case 3:
          key = 108;
          break;
        default:
          key = 117;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  JsonPreference(JsonSettingStore owner) {
    this.owner = owner;
  }

  @Override
  public String getKey() {
    return strings[0];
  }

  @Override
  public JSONObject getValue() {
    // Converts the current data on every call rather than keeping a JSON copy.
    return this.owner.data.toJson();
  }

  @Override
  public void setValue(JSONObject object) {
    // A null object is logged; when Guard.state is zero the method returns and the stored data
    // stays as it was.
    if (object == null) {
      ApptimizeLog.info(JsonSettingStore.logTag, strings[1]);
      if (Guard.state == 0) {
        return;
      }
    }

    // The result of LongMapState.fromJson replaces owner.data outright; nothing is merged.
    this.owner.data = LongMapState.fromJson(object);
  }
}
