/*
 * A two-state switch with the constants ON and OFF.
 */
package com.apptimize;

public enum Toggle {
    ON,
    OFF
}
