package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The cross-process lock (ProcessLock; the setup takes the config cache's lock while it reads the
 * cache) and the background detection of the setup's LifecycleWatcher (a 5 s TimerThread).
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
    /**
     * Named after the config cache, so these locks contend with the one the setup takes while
     * reading the cache.
     */
    private static final String LOCK = ConfigCache.class.getName();

    private static ProcessLock lock() {
        return new ProcessLock(RuntimeEnvironment.getApplication(), LOCK);
    }

    /** In one JVM a second FileChannel lock on the file fails: the lock is held. */
    private static void assertHeld() {
        try {
            // Within one JVM, FileChannel reports an overlapping lock with
            // OverlappingFileLockException instead of waiting.
            lock().acquire();
            fail("the lock is free");
        } catch (OverlappingFileLockException expected) {
        }
    }

    /**
     * The setup released its lock; a failed lock (held elsewhere, or an interrupted acquire) must not leave the next
     * acquire believing it holds it.
     */
    @Test
    public void failedLockIsNotHeld() {
        Setups.start();
        ProcessLock holder = lock();
        ProcessLock lock = lock();
        holder.acquire();
        try {
            lock.acquire();
            fail("held by the other lock");
        } catch (OverlappingFileLockException expected) {
        }
        holder.release();
        lock.acquire();
        assertHeld();
        lock.release();

        // With the interrupt flag set beforehand, the channel-based acquire fails with an
        // IOException.
        Thread.currentThread().interrupt();
        try {
            lock.acquire();
            fail("interrupted");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof IOException);
        } finally {
            // Clears the flag so the following acquire and the runner's thread are not
            // interrupted.
            Thread.interrupted();
        }
        // After the failed acquire the same lock must be acquirable and really held, not left
        // half-taken.
        lock.acquire();
        assertHeld();
        lock.release();
    }

    private static Set<TimerThread> timers() {
        Set<TimerThread> timers = new HashSet<TimerThread>();
        // The setup's timer is found by comparing live TimerThreads before and after it; any other
        // timer still alive would break the count of one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TimerThread && thread.isAlive()) {
                timers.add((TimerThread) thread);
            }
        }
        return timers;
    }

    /** The one timer started since {@code before}. */
    private static TimerThread started(Set<TimerThread> before) {
        Set<TimerThread> now = timers();
        now.removeAll(before);
        assertEquals(1, now.size());
        return now.iterator().next();
    }

    /** Set up with no activity started, the app is in the background: after 5 s the session's parts are paused. */
    @Test
    public void backgroundTimerPausesTheSession() throws Exception {
        Set<TimerThread> before = timers();
        AppInstance runtime = Setups.start();
        TimerThread timer = started(before);
        final AtomicInteger paused = new AtomicInteger();
        // Binds the stub into the session so the timer's pause reaches the counter.
        new MethodBinder(new Lifecycle() {
            @Override
            public long getStateValue() {
                return 0;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onPause() {
                paused.incrementAndGet();
            }

            @Override
            public void onStop() {
            }
        }).build(runtime.getSdkContext().getSession());
        // 10 s leaves a margin over the 5 s delay; a timer still alive afterwards fails the test.
        timer.join(10000);
        assertFalse(timer.isAlive());
        assertTrue(paused.get() > 0);
    }

    /** An activity start cancels the timer, a pause starts one, and moving on to another activity cancels it again. */
    @Test
    public void foregroundCancelsTheTimer() throws Exception {
        Set<TimerThread> before = timers();
        Setups.start();
        TimerThread timer = started(before);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // 2 s is shorter than the 5 s delay, so a dead timer here was cancelled, not run out.
        timer.join(2000);
        assertFalse(timer.isAlive());

        before = timers();
        first.pause();
        timer = started(before);
        Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        // cancelled well before its 5 s run out
        timer.join(2000);
        assertFalse(timer.isAlive());
    }
}
