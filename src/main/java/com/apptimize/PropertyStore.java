/*
 * Declares read access to keyed properties: all entries, single values, booleans and key presence.
 */
package com.apptimize;

import java.util.Map;

public interface PropertyStore
{
    Map<String, Object> getAll();

    Object getValue(String key);

    boolean getBoolean(String key);

    boolean hasKey(String key);
}
