package com.apptimize;

/**
 * The kind of a record; its wire name is written into every stored and uploaded record.
 */
public enum ClientContext {
    DEFAULT("query"),
    HEADER("header"),
    INT("throttled"),
    KEYED("event"),
    KEYED_VALUE("sessionStart"),
    PREVIOUS_SESSION("sessionEnd"),
    ID_LIST("idList"),
    RANGE("clockRange"),
    UPLOAD("upload"),
    FLUSH("flush"),
    METADATA_CHANGE("metadataChange");

    /**
     * The wire name goes into stored and uploaded records, so changing it changes what those
     * records carry.
     */
    private final String wireName;

    ClientContext(String wireName) {
        this.wireName = wireName;
    }

    public String getWireName() {
        return wireName;
    }
}
