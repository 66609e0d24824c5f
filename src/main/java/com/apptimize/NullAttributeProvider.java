package com.apptimize;

/**
 * An AttributeProvider that always returns null on lookup.
 */
public class NullAttributeProvider implements AttributeProvider {
    @Override
    public Object lookup(String attributeName) {
        return null;
    }
}
