package com.apptimize;

/**
 * A named marker object handed out by the {@link EventDispatcher}.
 */
class Token {
    final EventDispatcher dispatcher;
    Object owner;
    String name;

    Token(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Both fields stay null until this runs; a later call overwrites them.
     */
    void populate(Object owner, String name) {
        this.owner = owner;
        this.name = name;
    }
}
