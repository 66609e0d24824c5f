/*
 * Captures stack traces of live threads and splits them into two groups. One group holds threads
 * whose id is in the given set or whose trace has a frame from one of the given class names, and
 * the other holds the rest. The main looper thread is added if Thread.getAllStackTraces left it
 * out. Each group is kept in a TreeMap ordered by a shared comparator, rendered to text and
 * returned with its size in an IdPair.
 */
package com.apptimize;

import android.os.Looper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadDumper
{
    /**
     * Set once in a static block; it orders both TreeMaps, so threads it compares as equal
     * collapse into one entry.
     */
    private static Comparator<Thread> threadOrder;
    private static final String[] strings;

    // Decodes the string table: each character is XORed with a key that repeats every five characters
    static {
        final String[] decoded = new String[2];
        final String[] encoded = { "", "" };
        for (int index = 0; index < encoded.length; ++index) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                final int key;
                switch (position % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 57;
                        break;
                    default:
                        key = 57;
                        break;
                }
                chars[position] ^= key;
                ++position;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
    
    static {
        ThreadDumper.threadOrder = new ThreadComparator();
    }
    
    public static IdPair dumpThreads(final Set<Long> threadIds, final Set<String> classNames) {
        final int mode = ConfigVersion.mode;
        // A null class-name set is treated as empty, so only thread ids can then mark a match.
        final Set<String> classes = (classNames == null) ? new HashSet<String>() : classNames;
        // getMainLooper can return null, and then no thread is marked as main.
        final Thread mainThread = (null != Looper.getMainLooper()) ? Looper.getMainLooper().getThread() : null;
        final Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        // Makes sure the main thread appears even when the captured map lacks it.
        if (null != mainThread && !allStackTraces.containsKey(mainThread)) {
            allStackTraces.put(mainThread, mainThread.getStackTrace());
        }
        final Map<Thread, String> matchingThreads = new TreeMap<Thread, String>(ThreadDumper.threadOrder);
        final Map<Thread, String> nonMatchingThreads = new TreeMap<Thread, String>(ThreadDumper.threadOrder);
        // One flag is reused across threads: formatStackTrace resets it to false, then sets it if
        // any frame's class is in the set.
        final AtomicBoolean containsMatch = new AtomicBoolean();
        for (final Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
            // Threads with no frames are left out of both groups.
            if (null != entry.getValue() && entry.getValue().length > 0) {
                final String trace = formatStackTrace(entry.getValue(), classes, containsMatch);
                // Example: with ids {5} and classes {a.B}, thread 5 without an a.B frame and
                // thread 9 with one both count as matching, while thread 7 with neither goes to
                // non-matching.
                if (threadIds.contains(entry.getKey().getId()) || containsMatch.get()) {
                    matchingThreads.put(entry.getKey(), trace);
                    if (mode != 0) {
                        nonMatchingThreads.put(entry.getKey(), trace);
                    }
                }
                else {
                    nonMatchingThreads.put(entry.getKey(), trace);
                }
            }
            if (mode != 0) {
                break;
            }
        }
        return new IdPair(formatThreads(matchingThreads, mainThread), matchingThreads.size(), formatThreads(nonMatchingThreads, mainThread), nonMatchingThreads.size());
    }
    
    /**
     * Appends each thread's header from formatThread followed by its trace, skipping entries with
     * empty traces; the main thread is recognised by identity.
     */
    private static String formatThreads(final Map<Thread, String> threads, final Thread mainThread) {
        final int mode = ConfigVersion.mode;
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<Thread, String> entry : threads.entrySet()) {
            if (null != entry.getValue() && entry.getValue().length() > 0) {
                if (entry.getKey() == mainThread) {
                    sb.append("");
                }
                sb.append(formatThread(entry.getKey()));
                sb.append("");
                sb.append(entry.getValue());
                sb.append("");
            }
            if (mode != 0) {
                break;
            }
        }
        return sb.toString();
    }
    
    /**
     * The header is the first string-table entry followed by the thread name and its state,
     * separated by a space.
     */
    static String formatThread(final Thread thread) {
        return ThreadDumper.strings[0] + thread.getName() + " " + thread.getState();
    }
    
    /**
     * Joins each frame's text with the second string-table entry as a separator, with none before
     * the first frame. containsMatch is reset first so a true left from the previous thread never
     * carries over; a null or empty trace returns no text with the flag false.
     */
    private static String formatStackTrace(final StackTraceElement[] stackTrace, final Set<String> classNames, final AtomicBoolean containsMatch) {
        final int mode = ConfigVersion.mode;
        containsMatch.set(false);
        if (stackTrace == null || stackTrace.length == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int length = stackTrace.length, i = 0; i < length; ++i) {
            final StackTraceElement stackTraceElement = stackTrace[i];
            if (sb.length() > 0) {
                sb.append(ThreadDumper.strings[1]);
            }
            // Matching uses the exact fully qualified class name, e.g. a.B matches a.B but not
            // a.B$Inner.
            if (classNames.contains(stackTraceElement.getClassName())) {
                containsMatch.set(true);
            }
            sb.append(stackTraceElement.toString());
            if (mode != 0) {
                break;
            }
        }
        return sb.toString();
    }
}
