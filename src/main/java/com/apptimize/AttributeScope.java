package com.apptimize;

/**
 * The scopes of user attributes: the ones the app sets by default.
 */
public enum AttributeScope {
    /**
     * The single scope; Attributes keeps one JSON object for each value here.
     */
    DEFAULT
}
