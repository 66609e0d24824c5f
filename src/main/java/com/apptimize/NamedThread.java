package com.apptimize;

/**
 * A thread that runs the given task under the given name.
 */
class NamedThread extends Thread {

    NamedThread(Runnable runnable, String name) {
        // The name shows in thread dumps and stack traces; the task runs only after start().
        super(runnable, name);
    }
}
