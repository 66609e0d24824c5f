/*
 * The two outcomes a match can have: matched or unmatched.
 */
package com.apptimize;

public enum Match {
    MATCHED,
    UNMATCHED
}
