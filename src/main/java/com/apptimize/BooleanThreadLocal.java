/*
 * A per-thread boolean flag that reads as false on each thread until that thread sets it.
 */
package com.apptimize;

final class BooleanThreadLocal extends ThreadLocal<Boolean> {

    @Override protected Boolean initialValue() {
        return false;
    }
}
