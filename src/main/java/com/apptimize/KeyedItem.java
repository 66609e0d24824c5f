package com.apptimize;

/**
 * An item that sets a value under a key (a dynamic variable, a code block choice, ...).
 */
public interface KeyedItem {
    String getKey();

    /**
     * The value set under getKey(). Its type depends on the item.
     */
    Object getValue();
}
