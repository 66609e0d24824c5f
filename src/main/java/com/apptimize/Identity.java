package com.apptimize;

/**
 * An {@code Identity} holds a key-value pair.
 */
public class Identity {

    public Identity(String key, String value){
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the key that identifies the Identity.
     */
    public final String key;

    /**
     * Returns the value that identifies the Identity.
     */
    public final String value;

}
