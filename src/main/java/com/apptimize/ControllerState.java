/*
 * Three lifecycle states, declared in the order pending, active, closing.
 */
package com.apptimize;

public enum ControllerState {
    PENDING,
    ACTIVE,
    CLOSING
}
