/*
 * Derives a wall-clock time from a fixed base plus SystemClock.elapsedRealtime. It also validates
 * a server-reported interval against that clock.
 */
package com.apptimize;

import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.concurrent.atomic.AtomicLong;

public class ServerClock {
    /**
     * Static, so every instance shares one base; zero means the base has not been computed yet.
     */
    private static final AtomicLong cachedBase = new AtomicLong(0);
    private long elapsedOffset = 0;
    private long wallOffset = 0;

    public long clampToBase(long time) {
        // Example: base 1,000, time 5,000, elapsed 3,000 gives min(4,000, 3,000) = 3,000.
        return Math.min(time - baseTime(), elapsedTime());
    }

    public long currentElapsed() {
        return elapsedTime();
    }

    public long currentTime() {
        return baseTime() + elapsedTime();
    }

    public long baseTime() {
        long base = cachedBase.get();
        if (base != 0) {
            return base;
        }
        // compareAndSet lets the first thread's value win, so concurrent callers all read the same
        // base.
        cachedBase.compareAndSet(0, wallClockTime() - elapsedTime());
        return cachedBase.get();
    }

    public long elapsedSince(long start) {
        return elapsedTime() - start;
    }

    public long elapsedTime() {
        long value = this.elapsedOffset;
        // A nonzero offset is returned and then advanced by one on each call, in place of the
        // system clock.
        if (value != 0) {
            this.elapsedOffset = value + 1;
            return value;
        }
        return SystemClock.elapsedRealtime();
    }

    public long oneHourBeforeBase() {
        return baseTime() - DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * Example: base 1,000,000, elapsed 50,000, start 1,000,100, end 1,030,100. The duration is
     * 30,000 and the window is ±30,000, so the start fits and the call returns 1,030,000. A
     * negative duration makes the window empty and falls back to one hour before the base.
     */
    public long resolveServerTime(long end, long start) {
        long baseTime = baseTime();
        long currentTime = currentTime() - baseTime;
        long duration = end - start;
        long min = Math.min(duration, 600000);
        return (duration <= currentTime && start >= baseTime - min && start <= baseTime + min) ? baseTime + duration : oneHourBeforeBase();
    }

    public long wallClockTime() {
        long value = this.wallOffset;
        if (value != 0) {
            this.wallOffset = value + 1;
            return value;
        }
        return System.currentTimeMillis();
    }
}
