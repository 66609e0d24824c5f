/*
 * Checked exception that carries only a message; JsonRecord.parse throws it for record types it
 * does not handle.
 */
package com.apptimize;

public class ConfigException2 extends Exception {
    public ConfigException2(String message) {
        super(message);
    }
}
