package com.apptimize;

import java.io.Serializable;

/**
 * The kind of user key a record or event belongs to (e.g. the anonymous key or the app's own user id).
 */
public final class KeyType implements Serializable {
    /**
     * Fixed so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** The key of a user the app did not name. */
    public static final KeyType ANONYMOUS = new KeyType("anonymous");

    private final String key;

    public KeyType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyType && ErrorUtils.equalsNullSafe(key, ((KeyType) o).key);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        // Null when the key type was built with a null key.
        return key;
    }
}
