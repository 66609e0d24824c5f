package com.apptimize;

/** A dictionary value of a dynamic variable. */
public class ApptimizeDict<T> extends McvBase {
    @Override
    public String getName() {
        // The type name of this value kind; lists use "list".
        return "dictionary";
    }
}
