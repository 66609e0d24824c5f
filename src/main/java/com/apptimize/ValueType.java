package com.apptimize;

/**
 * The kind of expected value an operator takes: a scalar, a list, a set, sub-conditions, or a key name.
 */
public enum ValueType {
    SCALAR,
    LIST,
    SET,
    CONDITIONS,
    KEYED,
    /**
     * Any operator whose value kind is none of the above.
     */
    UNKNOWN
}
