package com.apptimize;

public abstract class ActivityAction implements NamedItem {
    public String getName() { return name; }
    String name = Internals.nameOf(this);
}
