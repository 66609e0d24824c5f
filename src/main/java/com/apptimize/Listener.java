/*
 * A single callback that receives an int code, a ConfigSnapshot, an ExperimentState and a map from
 * Integer to Integer.
 */
package com.apptimize;

import java.util.Map;

public interface Listener {
    public void onResult(int code, ConfigSnapshot snapshot, ExperimentState state, Map<Integer, Integer> values);
}
