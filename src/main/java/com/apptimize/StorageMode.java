package com.apptimize;

/**
 * Which of the two SQLite databases of {@link DataStoreHelper} is meant.
 */
public enum StorageMode {
    /**
     * Only two constants, so a switch over this enum covers both.
     */
    PRIMARY,
    SECONDARY
}
