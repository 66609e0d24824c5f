package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Log level, the app's log monitor (the trace is kept, but nothing reads it). */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /** What the monitor heard, as "LEVEL|tag|message", of the lines whose message starts with "t-". */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
    private final Apptimize.LogMonitor monitor = new Apptimize.LogMonitor() {
        @Override
        public void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable) {
            // The second check lets the setup warning through, since its text has no "t-" prefix.
            if (message.startsWith("t-") || message.startsWith("The library is already")) {
                heard.add(level + "|" + tag + "|" + message);
                thrown.add(throwable);
            }
        }
    };

    /**
     * Runs both before and after, because log settings are static and would otherwise leak between
     * tests.
     */
    @Before
    @After
    public void reset() {
        ApptimizeLog.setLogMonitor(null, false);
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        DebugFlags.debugLogging = false;
    }

    /**
     * A second setup keeps the first runtime and warns; the warning reaches the app's monitor, which suppresses
     * Android's log. Without debug logging a tagged line goes out under the fixed tag, the blank messages[11].
     */
    @Test
    public void secondSetupWarnsTheAppsMonitor() {
        AppInstance first = Setups.start();
        // true suppresses Android's log. Clearing it next keeps only the lines written after this
        // point.
        ApptimizeLog.setLogMonitor(monitor, true);
        ShadowLog.clear();

        Apptimize.setup(RuntimeEnvironment.getApplication(), "other-key", new ApptimizeOptions());

        // The second setup keeps the first runtime and does not start a new one.
        assertSame(first, Apptimize.runtime);
        assertEquals(Arrays.asList("WARNING||The library is already set up"), heard);
        assertFalse(androidLogHas("The library is already set up"));
    }

    /** Only tagged lines (or all with debug logging) are logged; the level filters what the monitor hears. */
    @Test
    public void levelAndTags() {
        ApptimizeLog.setLogMonitor(monitor, false);
        ApptimizeLog.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        RuntimeException error = new RuntimeException("boom");

        ApptimizeLog.infoTagged("T", "t-info");               // below the level: not heard
        ApptimizeLog.warning("T", "t-untagged");              // untagged without debug logging: dropped
        // Tagged lines reach the monitor with a blank tag, as in the expected list below.
        ApptimizeLog.errorTaggedThrowable("T", "t-error", error);
        ApptimizeLog.warningTaggedNoTrace("T", "t-notrace");  // heard
        DebugFlags.debugLogging = true;
        ApptimizeLog.debug("T", "t-debug");                   // debug logging: any level, under its own tag

        assertEquals(Arrays.asList("ERROR||t-error", "WARNING||t-notrace", "DEBUG|T|t-debug"), heard);
        // The throwable reaches the monitor as the same object.
        assertSame(error, thrown.get(0));
        // a monitor that does not suppress leaves Android's log written
        assertTrue(androidLogHas("t-error"));
    }

    /**
     * ConfigCache's suppression notice keeps its level through LogLevelOrdinals; the notice's
     * own text (ConfigCache's STRINGS) is blank, so the message is the caller's. The setup's ConfigCache is not
     * reachable (a suppressing one stops the setup): this one is made not persistent, which suppresses at once.
     */
    @Test
    public void configCacheNoticeKeepsItsLevel() {
        ConfigCache cache = new ConfigCache(RuntimeEnvironment.getApplication(), Setups.start().getSdkContext(), false, false);
        ApptimizeLog.setLogMonitor(monitor, true);

        List<String> expected = new ArrayList<String>();
        for (ApptimizeOptions.LogLevel level : ApptimizeOptions.LogLevel.values()) {
            // log returns true while enabled, and each notice keeps the level it was given.
            assertTrue(cache.log(level, "T", "t-" + level));
            expected.add(level + "||t-" + level);
        }
        cache.setEnabled(false);
        // Once disabled, log returns false and the monitor hears nothing.
        assertFalse(cache.log(ApptimizeOptions.LogLevel.ERROR, "T", "t-off"));

        assertEquals(expected, heard);
    }

    private static boolean androidLogHas(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches the whole message, not a substring.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
