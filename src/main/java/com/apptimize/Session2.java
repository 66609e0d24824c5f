package com.apptimize;

/**
 * A session that a {@link SessionFlags} record describes (the record holds its times and flags).
 */
class Session2 {

    /**
     * Empty constructor; an instance holds no state of its own.
     */
    Session2() {
    }
}
