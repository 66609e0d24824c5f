/*
 * A plain mutable holder that pairs a fixed Session2 with start and end times and four boolean
 * flags, all set by its constructor.
 */
package com.apptimize;

class SessionFlags {
    boolean active;
    boolean enabled;
    boolean forced;
    long startTime;
    boolean sticky;
    final Session2 session;
    long endTime;

    SessionFlags(Session2 session, long startTime, long endTime, boolean enabled, boolean active, boolean sticky, boolean forced) {
        this.session = session;
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = enabled;
        this.active = active;
        this.sticky = sticky;
        this.forced = forced;
    }
}
