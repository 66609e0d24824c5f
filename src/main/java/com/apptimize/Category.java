package com.apptimize;

/** A group of attributes in the attribute store ({@link KeyProvider}). */
public enum Category {
    /** The attributes set by the app. */
    DEFAULT,
    /** The attributes the library sets itself. */
    INTERNAL
}
