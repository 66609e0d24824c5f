package com.apptimize;

class SessionFlags {
    boolean active;
    boolean enabled;
    boolean forced;
    long startTime;
    boolean sticky;
    final Session2 session;
    long endTime;

    SessionFlags(Session2 session, long l, long l2, boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        this.session = session;
        this.startTime = l;
        this.endTime = l2;
        this.enabled = bl;
        this.active = bl2;
        this.sticky = bl3;
        this.forced = bl4;
    }
}
