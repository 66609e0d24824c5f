/*
 * Records SDK events and logged errors so each event type's first details are kept and delivered
 * to a single sink. recordEvent stores details before any sink exists, and setSink later replays
 * everything stored so far, so no early event is lost. When ApptimizeLog.forceLogging is on,
 * events are still stored but neither forwarded nor replayed. logWarning and logInfo route through
 * logMessage, which writes log lines, encrypts the message text and records it as a LOGGED_ERROR
 * event. A static block unmasks the two log-prefix constants at class load.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains various functionality for event tracing and tracking
 */
public class EventDispatcher {
    /**
     * First details recorded for each event type; later records of the same type are dropped, and
     * this map is what setSink replays.
     */
    private Map<EventType, Map<String, Object>> trackedValues = new HashMap<>();
    /**
     * Written at most once; every call to setSink after the first is ignored.
     */
    private Holder sink;
    /**
     * Prefixes for log lines: index 0 goes before the error text, index 1 before the verbose
     * message and stack.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked string constants
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                // The XOR key cycles with period five, so positions 0, 5, 10 and so on share one
                // key.
                switch (pos % 5) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 113;
                        break;
                    case 3:
                        key = 114;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // Interned so the unmasked text is shared with equal string literals in the VM.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Sets the sink once and replays the values tracked so far to it.
     */
    public void setSink(Holder sink) {
        // Read once outside the lock, so both checks below see the same value even if the flag
        // changes meanwhile.
        boolean forceLogging = ApptimizeLog.forceLogging;
        Map<EventType, Map<String, Object>> tracked;
        synchronized (this) {
            if (this.sink != null) {
                return;
            }
            this.sink = sink;
            // Under forced logging the sink is kept but nothing is replayed to it.
            if (forceLogging) {
                return;
            }
            // Snapshot taken under the lock so the replay can call the sink without holding the
            // lock while other threads keep recording events.
            tracked = new HashMap<>(trackedValues);
        }
        for (Map.Entry<EventType, Map<String, Object>> entry : tracked.entrySet()) {
            sink.reportEvent(entry.getKey().getName(), entry.getValue());
            if (forceLogging) {
                break;
            }
        }
    }

    public void trackEvent(EventType type) {
        // Records the type with an empty details map.
        recordEvent(type, new HashMap<String, Object>());
    }

    public void trackFailure(EventType type, Exception exception) {
        // Records the type with details built from the exception.
        recordEvent(type, new ExceptionDetailsMap(this, exception));
    }

    /**
     * Stores the details once per event type and forwards them to the sink if it has been set.
     */
    public void recordEvent(EventType type, Map<String, Object> details) {
        // Copied so that later changes to the caller's map affect neither the stored entry nor
        // what the sink receives.
        Map<String, Object> trackingDetails = new HashMap<>(details);
        Holder target;
        synchronized (this) {
            // Duplicate type: only the first record counts, so a second trackEvent for the same
            // type neither stores nor reports anything.
            if (trackedValues.containsKey(type)) {
                return;
            }
            trackedValues.put(type, trackingDetails);
            if (ApptimizeLog.forceLogging) {
                return;
            }
            // The sink is read under the lock but called outside it, so a slow sink does not block
            // other recorders.
            target = sink;
        }
        if (target != null) {
            target.reportEvent(type.getName(), trackingDetails);
        }
    }

    public void logWarning(String tag, String error, String messageAndStack) {
        logMessage(tag, true, error, messageAndStack);
    }

    public void logInfo(String tag, String error, String messageAndStack) {
        logMessage(tag, false, error, messageAndStack);
    }

    /**
     * printWarning controls only the first log line; the verbose line depends on
     * DebugFlags.verbose, and the event is recorded either way.
     */
    public void logMessage(String tag, boolean printWarning, String error, String messageAndStack) {
        if (printWarning) {
            ApptimizeLog.warningTagged(tag, STRINGS[0] + error);
        }
        if (DebugFlags.verbose) {
            ApptimizeLog.warningTagged(tag, STRINGS[1] + messageAndStack);
        }

        // An empty message is passed on as is; any other message is stored in encrypted form.
        messageAndStack = "".equals(messageAndStack) ? messageAndStack : DataUtils.encrypt(messageAndStack);

        // Because recordEvent keeps one entry per type, only the first logged error is tracked and
        // forwarded; later ones are logged but dropped.
        recordEvent(EventType.LOGGED_ERROR, new ErrorDetailsMap(this, error, messageAndStack));
    }

    /**
     * Creates and populates a Token bound to this dispatcher, then returns the name NameResolver
     * resolves for the Token class in the given context.
     */
    public String describeObject(SdkContext sdkContext) {
        Token token = new Token(this);
        token.populate(null, "");
        return NameResolver.resolve(sdkContext, Token.class);
    }

    public static String getDefaultName() {
        return NameResolver.defaultName(Token.class);
    }

    /**
     * Returns the name of a Token and null for any other object, including null.
     */
    public String nameOf(Object obj) {
        String result = null;

        if (obj instanceof Token) {
            result = ((Token)obj).name;
        }

        return result;
    }

    /**
     * Each call returns a new Token tied to this dispatcher.
     */
    public Object createBinding() {
        return new Token(this);
    }
}
