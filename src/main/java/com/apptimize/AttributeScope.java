package com.apptimize;

/**
 * The scopes of user attributes: the ones the app sets by default, and the ones set for the current
 * session only.
 */
public enum AttributeScope {
    DEFAULT,
    SESSION
}
