package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Attributes of a VALUE_MISMATCH diagnostics event: a call relayed from another process left this
 * process with another state value than the sender's.
 */
class EventCallback extends HashMap<String, Object> {

    EventCallback(MessengerHub hub, String uid, String eventName, Object[] values, long value, long localValue) {
        put("uid", uid);
        put("event", eventName);
        // Arrays.toString gives one readable text of the call's arguments, e.g. "[3, on]", and
        // "null" for a null array.
        put("values", Arrays.toString(values));
        put("value", value);
        put("localValue", localValue);
    }
}
