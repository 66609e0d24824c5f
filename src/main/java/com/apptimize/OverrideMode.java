/*
 * Two-valued mode, OVERRIDE or NONE, with no data attached.
 */
package com.apptimize;

public enum OverrideMode {
    OVERRIDE,
    NONE
}
