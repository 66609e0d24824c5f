package com.apptimize;

/**
 * The identity of the app instance a live-session connection speaks for; the default one has no name.
 */
public final class Identity2 {
    /**
     * Shared unnamed identity. Equality compares names, so any new Identity2(null) equals this
     * one.
     */
    private static final Identity2 DEFAULT = new Identity2(null);

    private final String name;

    public Identity2(String name) {
        this.name = name;
    }

    public static Identity2 getDefault() {
        return DEFAULT;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identity2 && ErrorUtils.equalsNullSafe(name, ((Identity2) o).name);
    }

    @Override
    public int hashCode() {
        // Must agree with equals: every unnamed identity hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
