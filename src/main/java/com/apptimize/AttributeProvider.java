package com.apptimize;

/**
 * Gives the value of a named attribute, or null.
 */
public interface AttributeProvider {
    /**
     * Null means the attribute is not set.
     */
    Object lookup(String attributeName);
}
