/*
 * Routes every log call through one filter chain. Each public method fixes a level and two flags
 * (tagged, trace-suppressed), then hands off to one of two private workers: one for plain messages
 * and one that also carries a Throwable. A worker drops untagged messages unless
 * DebugFlags.debugLogging is on, and swaps in a fixed tag when it is off. It records to
 * TraceLogger before the level check, then applies the level filter, offers the message to the
 * registered monitor, and finally writes to android.util.Log with a level-specific prefix. The
 * level, monitor and suppression setting are static state shared by every caller.
 */
package com.apptimize;

import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Logger that forwards messages to an optional monitor, the TraceLogger and Android's Log.
 */
public class ApptimizeLog {

    /**
     * Minimum level for output; ignored while DebugFlags.debugLogging is on, and checked only
     * after the TraceLogger call, so trace output is never filtered by it.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;
    /**
     * Held in an AtomicReference so a monitor set on one thread is seen by logging threads; read
     * once per message in dispatchToMonitor.
     */
    private static AtomicReference<Apptimize.LogMonitor> monitorRef = new AtomicReference<>(null);
    /**
     * True only while a non-null monitor is installed with suppression requested; then messages
     * handed to the monitor are not also written to android.util.Log.
     */
    private static boolean monitorSuppressesLogging = false;

    /**
     * Prefixes and fixed tags by position: plain messages use entries 6 to 10 as prefixes and
     * entry 11 as tag, while messages with a Throwable use entries 0 and 2 to 5 as prefixes and
     * entry 1 as tag.
     */
    private static final String[] messages = new String[12];

    static {
        // Decodes the obfuscated message strings
        final String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        // Each source string fills the entry at the same index, so the source array must stay
        // exactly as long as messages, which is twelve.
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            // Each character is XORed with one of five constant keys, chosen by its index modulo
            // 5.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 112;
                        break;
                    case 2:
                        key = 62;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 117;
                        break;
                }

                chars[i] = (char) (chars[i] ^ key);
            }
            // Interned so each resulting string shares the string-pool instance.
            messages[n] = new String(chars).intern();
        }
    }


    public static boolean forceLogging = false;
    public static boolean guardFlag;

    /**
     * Only affects the level filter, which runs after tracing; untagged messages are still dropped
     * earlier whenever debug logging is off.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel logLevelToSet) {
        logLevel = logLevelToSet;
    }

    /**
     * Passing a null monitor clears it and forces suppression off, so Android logging resumes
     * whatever supressLogging says.
     */
    public static void setLogMonitor(Apptimize.LogMonitor monitor, boolean supressLogging) {
        ApptimizeLog.monitorRef.set(monitor);
        ApptimizeLog.monitorSuppressesLogging = supressLogging && (monitor != null);
    }

    /**
     * Replaces a Throwable stack trace and causes with a one-line stack trace,
     * leaving the message and top of stack unchanged.
     */
    private static Throwable sanitizeThrowable(final Throwable throwable) {
        // Ends the recursion below the deepest cause and keeps a null argument null.
        if (throwable == null) {
            return null;
        }

        // Rebuilds the cause chain from the deepest cause upward, so every level is trimmed the
        // same way; the copies are plain Throwable instances, so only the messages survive, not
        // the original exception classes.
        final Throwable sanitizedCause = sanitizeThrowable(throwable.getCause());
        final Throwable sanitizedThrowable = new Throwable(throwable.getMessage(), sanitizedCause);

        StackTraceElement[] sanitizedStackTrace;
        // An empty trace stays empty; otherwise only the top frame is kept, e.g. a 40-frame trace
        // whose cause has 12 frames becomes 1 frame with a 1-frame cause.
        if (throwable.getStackTrace().length == 0) {
            sanitizedStackTrace = new StackTraceElement[0];
        } else {
            sanitizedStackTrace = new StackTraceElement[1];
            sanitizedStackTrace[0] = throwable.getStackTrace()[0];
        }

        sanitizedThrowable.setStackTrace(sanitizedStackTrace);

        return sanitizedThrowable;
    }

    /**
     * Delegates to Android's formatter; the result is never trimmed, even when
     * logMessageWithThrowable would trim the same throwable.
     */
    public static String getStackTraceString(final Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    /**
     * Untagged variants like this one produce nothing at all, not even trace output, unless
     * DebugFlags.debugLogging is on.
     */
    public static void debug(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, description);
    }

    public static void debugThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, description, throwable);
    }

    public static void error(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, false, tag, description);
    }

    public static void errorThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, description, throwable);
    }

    public static void info(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, false, tag, description);
    }

    public static void infoThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, description, throwable);
    }

    public static void verbose(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, description);
    }

    public static void warning(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, false, tag, description);
    }

    public static void warningThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, description, throwable);
    }

    /**
     * Tagged variants still get through with debug logging off, but are then traced and logged
     * under the fixed tag instead of the caller's.
     */
    public static void debugTagged(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, description);
    }

    public static void errorTagged(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, false, tag, description);
    }

    public static void errorTaggedThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, description, throwable);
    }

    public static void infoTagged(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, description);
    }

    public static void infoTaggedThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, description, throwable);
    }

    public static void verboseTagged(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, description);
    }

    public static void warningTagged(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, false, tag, description);
    }

    public static void warningTaggedThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, description, throwable);
    }

    // Variants which do not emit to the TraceLogger

    public static void debugNoTrace(final String tag, final String description) {
        // Filtering is the same as in the traced variants; only the TraceLogger call is skipped,
        // so the monitor and android.util.Log still receive the message.
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, description);
    }

    public static void debugNoTraceThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, description, throwable);
    }

    public static void errorNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, false, true, tag, description);
    }

    public static void errorNoTraceThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, description, throwable);
    }

    public static void infoNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.INFO, false, true, tag, description);
    }

    public static void infoNoTraceThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, description, throwable);
    }

    public static void warningNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, false, true, tag, description);
    }

    public static void warningNoTraceThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, description, throwable);
    }

    public static void debugTaggedNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, description);
    }

    public static void errorTaggedNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.ERROR, true, true, tag, description);
    }

    public static void errorTaggedNoTraceThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, description, throwable);
    }

    public static void infoTaggedNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, true, tag, description);
    }

    public static void verboseTaggedNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, description);
    }

    public static void warningTaggedNoTrace(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.WARNING, true, true, tag, description);
    }

    public static void warningTaggedNoTraceThrowable(final String tag, final String description, final Throwable throwable) {
        logMessageWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, description, throwable);
    }

    // A plain debug message (no fixed level named by the caller).
    public static void logMessage(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, description);
    }

    // A tagged message at INFO: traced, and logged under the fixed tag when debug logging is off.
    public static void logTagged(final String tag, final String description) {
        logMessage(ApptimizeOptions.LogLevel.INFO, true, false, tag, description);
    }

    /**
     * Dispatches to the monitor and returns whether the output is suppressed.
     * @param level the level to log
     * @param tag the tag
     * @param message the message
     * @param throwable the throwable to log, or null
     * @return true if the actual Android logging has been suppressed by the monitor
     */
    private static boolean dispatchToMonitor(final ApptimizeOptions.LogLevel level, final String tag, final String message, final Throwable throwable) {
        // Read once, so the null check and the call use the same monitor even if another thread
        // swaps it in between.
        final Apptimize.LogMonitor monitor = monitorRef.get();
        if (monitor == null) {
            return false;
        }
        monitor.log(level, tag, message, throwable);
        // The monitor has already received the message by this point, whatever the suppression
        // setting.
        return monitorSuppressesLogging;
    }

    /**
     * Without debug logging only tagged messages are logged, under a fixed tag.
     */
    private static void logMessage(final ApptimizeOptions.LogLevel level, final boolean isTagged, final boolean isTraceSuppressed, String tag, final String description) {
        // With debug logging off, only tagged messages continue past this point; e.g. infoTagged
        // passes, while info returns here.
        if (!(DebugFlags.debugLogging || isTagged)) {
            return;
        }
        if (!DebugFlags.debugLogging) {
            // Replaces the caller's tag, so all output uses one fixed tag while debug logging is
            // off.
            tag = messages[11];
        }
        // Runs before the level filter, so TraceLogger also receives messages that logLevel would
        // drop.
        if (!isTraceSuppressed)
            TraceLogger.trace(level.getTag(), tag, description, null);
        // With debug logging on, every level passes; otherwise a message passes when its level's
        // ordinal is at least the configured level's, so the declaration order of
        // ApptimizeOptions.LogLevel decides what is filtered.
        if (!(DebugFlags.debugLogging || logLevel.ordinal() <= level.ordinal())) {
            return;
        }
        // Stops when the monitor suppresses Android output; with no monitor, logging always
        // continues.
        if (dispatchToMonitor(level, tag, description, null)) {
            return;
        }
        // Levels other than these five fall to the default branch and write nothing to
        // android.util.Log, although they were already traced and dispatched.
        switch (level) {
            case DEBUG:
                Log.d(tag, messages[10] + description);
                break;
            case VERBOSE:
                Log.v(tag, messages[7] + description);
                break;
            case INFO:
                Log.i(tag, messages[6] + description);
                break;
            case WARNING:
                Log.w(tag, messages[9] + description);
                break;
            case ERROR:
                Log.e(tag, messages[8] + description);
                break;
            default:
                break;
        }
    }

    private static void logMessageWithThrowable(final ApptimizeOptions.LogLevel level, final boolean isTagged, final boolean isTraceSuppressed, String tag, final String description, final Throwable throwable) {
        if (!(DebugFlags.debugLogging || isTagged)) {
            return;
        }
        if (!DebugFlags.debugLogging) {
            // The fixed tag on this path comes from a different entry than the plain path's entry
            // 11.
            tag = messages[1];
        }
        Throwable sanitizedThrowable;
        // Trims the throwable only when HookManager reports active calls and debug logging is off;
        // the same trimmed copy then goes to the trace, the monitor and android.util.Log, so none
        // of them sees the full stack.
        if (HookManager.hasActiveCalls() && !DebugFlags.debugLogging) {
            sanitizedThrowable = sanitizeThrowable(throwable);
        } else {
            sanitizedThrowable = throwable;
        }
        if (!isTraceSuppressed)
            TraceLogger.trace(level.getTag(), tag, description, sanitizedThrowable);
        // Same level filter as the plain path, applied after tracing.
        if (!(DebugFlags.debugLogging || logLevel.ordinal() <= level.ordinal())) {
            return;
        }
        if (dispatchToMonitor(level, tag, description, sanitizedThrowable)) {
            return;
        }
        switch (level) {
            case DEBUG:
                Log.d(tag, messages[0] + description, sanitizedThrowable);
                break;
            case VERBOSE:
                Log.v(tag, messages[4] + description, sanitizedThrowable);
                break;
            case INFO:
                Log.i(tag, messages[5] + description, sanitizedThrowable);
                break;
            case WARNING:
                Log.w(tag, messages[2] + description, sanitizedThrowable);
                break;
            case ERROR:
                Log.e(tag, messages[3] + description, sanitizedThrowable);
                break;
            default:
                break;
        }
    }
}
