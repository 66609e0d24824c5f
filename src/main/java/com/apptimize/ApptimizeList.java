package com.apptimize;

/** A list value of a dynamic variable. */
public class ApptimizeList<T> extends McvBase {
    @Override
    public String getName() {
        // The type name of this value kind; dictionaries use "dictionary".
        return "list";
    }
}
