/*
 * Connects a session holder to a two-way event connection. Outgoing JSON is built by the send
 * methods and either passed straight to an EventQueue2 or held in a small ring buffer. Incoming
 * messages arrive through QueueCallback.onMessage and are dispatched by handleMessage according to
 * their type field. Buffered messages wait until the remote side reports a start, which sets the
 * running flag and drains the buffer. Connecting is controlled by the closed, enabled, paused and
 * debug flags, and every setter re-evaluates them through connectIfActive or disconnect. The
 * polling timer and start time are updated through callbacks on a ValueResolver.
 */
package com.apptimize;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeSessionReporter implements Lifecycle {
    static final String TAG = ApptimizeSessionReporter.class.getSimpleName();

    /**
     * Table of message keys, type names and log texts, read by fixed index everywhere below; it is
     * filled once in the static initializer and never written again.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Entries are decoded in place, so each index keeps its position. The array must reach the
        // highest index used, which is 78, so it holds 79 entries.
        for (int index = 0; index < encoded.length; index++) {
            encoded[index] = decode(encoded[index]);
        }
        STRINGS = encoded;
    }

    // Undoes the XOR masking of the string table.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        // The mask repeats every five characters: the character at index 7 uses the case for 7 % 5
        // = 2. Because XOR is its own inverse, applying the same mask again gives back the input.
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 118;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded texts share one instance.
        return new String(chars).intern();
    }

    /**
     * Supplies refresh, action-event storage, variant data and key entries; the constructor also
     * registers a callback on it.
     */
    private final Holder session;
    /**
     * May be null. Each handler that forwards to it checks first and logs a warning instead of
     * forwarding.
     */
    EventCallback2 listener;

    final EventQueue2 sender;
    /**
     * Holds messages enqueued before the start message arrives. Its capacity is the ten given in
     * the constructor.
     */
    private final RingBuffer<JSONObject> queue;
    private final EventTracker syncTask;

    /**
     * Comes from the SdkContext. It is stopped or reset by ListenerCallback and by one incoming
     * message type.
     */
    private final PollingTimer refreshTimer;

    /**
     * Written only through setRunning under the object lock, and set to true only when the start
     * message is handled.
     */
    private boolean running;
    /**
     * Starts as true, so nothing connects until setPaused(false) is called.
     */
    private boolean paused;
    private boolean enabled;
    private boolean debug;
    private boolean sendEvents;

    SdkContext sdkContext;

    final String key;
    final String clientId;
    final String name;
    private final String bundleId;

    /**
     * Replaced by ListenerCallback.onFinish and read by clampTime. The atomic reference means each
     * read sees one whole Date.
     */
    final AtomicReference<Date> startTime;
    final EventTracker timeTask;

    /**
     * Once set by close it is never cleared, so connectIfActive can never connect again.
     */
    private boolean closed = false;
    /**
     * Keeps the one-time announcement in connectIfActive to a single run per instance.
     */
    private boolean flushed = false;

    public ApptimizeSessionReporter(
            String key,
            String clientId,
            String name,
            String bundleId,
            AppConfig appConfig,
            Holder session,
            SdkContext sdkContext,
            boolean enabled,
            boolean debug,
            boolean sendEvents) {
        // Defaults to construction time until a resolver supplies a timestamp.
        this.startTime = new AtomicReference<Date>(new Date());
        this.queue = new RingBuffer<JSONObject>(10);

        this.running = false;
        this.paused = true;

        this.key = key;
        this.clientId = clientId;
        this.name = name;
        this.bundleId = bundleId;
        // QueueCallback is an inner class, so open, message and close events from the sender are
        // routed back into this instance.
        sender = new EventQueue2(bundleId, appConfig, new QueueCallback(), sdkContext);

        this.session = session;
        this.refreshTimer = sdkContext.getPollingTimer();

        this.sdkContext = sdkContext;

        this.enabled = enabled;
        this.debug = debug;
        this.sendEvents = sendEvents;

        // Both hooks are built after sdkContext is assigned because they read
        // sdkContext.getSession().
        this.syncTask = createStartHook();

        this.timeTask = createUpdateHook();

        session.addCallback(new SessionCallback());
    }

    public synchronized void flush() {
        // Only connects when the guards in connectIfActive allow it.
        connectIfActive();
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    public void register(ValueResolver resolver) {
        // After this, each finished resolution can move startTime and restart or stop the refresh
        // timer.
        resolver.addCallback(new ListenerCallback());
    }

    public void setListener(EventCallback2 listener) {
        this.listener = listener;
    }

    /**
     * Returns the later of the given time and the start time, in milliseconds. With a start of
     * 1000 and a time of 1500 it pauses and returns 1500. A time of 800, or one equal to the
     * start, returns 1000 and leaves the paused state alone.
     */
    public long clampTime(Date time) {
        ApptimizeLog.debugNoTrace(TAG, STRINGS[35] + startTime.get().getTime() + STRINGS[34] + time.getTime());

        if (time.after(startTime.get())) {
            setPaused(true);
            return time.getTime();
        }

        return startTime.get().getTime();
    }

    synchronized void setPaused(boolean paused) {
        ApptimizeLog.debugNoTrace(TAG, STRINGS[70] + paused);
        this.paused = paused;

        // Pausing disconnects at once, while unpausing only tries to connect, subject to the other
        // guards.
        if (paused) {
            disconnect();
        } else {
            connectIfActive();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        // Returns early when nothing changes, so repeated calls neither disconnect nor reconnect.
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        if (enabled) {
            disconnect();
        } else {
            connectIfActive();
        }
    }

    public synchronized void setDebug(boolean debug) {
        // Same early return as setEnabled. A change to true tries to connect and a change to false
        // disconnects.
        if (this.debug == debug) {
            return;
        }

        this.debug = debug;

        if (debug) {
            connectIfActive();
        } else {
            disconnect();
        }
    }

    public synchronized void close() {
        // The flag is set before disconnecting, so a later call to connectIfActive has no effect.
        closed = true;
        disconnect();
    }

    private void disconnect() {
        sender.disconnect();
    }

    /**
     * Connects only when the reporter is not closed, enabled is false, it is not paused and debug
     * is true. The first pass through all guards also logs and may announce itself.
     */
    private synchronized void connectIfActive() {

        if (closed) {
            return;
        }

        if (enabled) {
            return;
        }

        if (paused) {
            return;
        }

        if (!debug) {
            return;
        }

        if (!flushed) {
            ApptimizeLog.infoTagged(TAG, String.format(STRINGS[44], name));

            if (sendEvents) {
                // Goes through enqueue, so before the start message this announcement waits in the
                // ring buffer.
                sendMessage(STRINGS[46]);
            }

            ApptimizeLog.debug(TAG, STRINGS[45] + bundleId);
            flushed = true;

        }

        sender.connect();
    }

    public void handleMessage(JSONObject msg, SdkContext sdkContext) {
        // Types are compared one after another and the first match handles the message. A message
        // with no type, or with an unmatched type, is logged and the connection is reconnected.
        String type = msg.optString(STRINGS[18], null);

        if (type == null) {
            ApptimizeLog.error(TAG, STRINGS[3]);

            sender.reconnect();
            return;
        }

        if (type.equals(STRINGS[27])) {
            session.refresh();

            if (listener == null) {
                return;
            }

            listener.onComplete();
            return;
        }

        if (type.equals(STRINGS[26])) {
            logEvent(msg);
            return;
        }

        if (type.equals(STRINGS[0])) {
            unsupported(msg);
            return;
        }

        if (type.equals(STRINGS[21])) {
            openSession();
            return;
        }

        if (type.equals(STRINGS[8])) {
            return;
        }

        if (type.equals(STRINGS[1])) {
            // When a refresh timer exists it is stopped and syncTask is not run.
            if (refreshTimer != null) {
                refreshTimer.stop();
                return;
            }

            syncTask.run(STRINGS[29]);
            return;
        }

        if (type.equals(STRINGS[4])) {
            if (listener == null) {
                ApptimizeLog.warningNoTrace(TAG, STRINGS[19]);
                return;
            }
            listener.onEventsReceived(msg);
            return;
        }

        if (type.equals(STRINGS[2])) {
            if (listener == null) {
                ApptimizeLog.warningNoTrace(TAG, STRINGS[32]);
                return;
            }
            listener.onUserReceived(msg);
            return;
        }

        if (type.equals(STRINGS[22])) {
            if (listener == null) {
                ApptimizeLog.warningNoTrace(TAG, STRINGS[14]);
                return;
            }
            listener.onConfigReceived(msg);
            return;
        }

        if (type.equals(STRINGS[23])) {
            if (listener == null) {
                ApptimizeLog.warningNoTrace(TAG, STRINGS[7]);
                return;
            }
            listener.onPayloadReceived(msg);
            return;
        }

        if (type.equals(STRINGS[30])) {
            if (listener == null) {
                ApptimizeLog.warningNoTrace(TAG, STRINGS[5]);
                return;
            }
            listener.onRecordReceived(msg);
            listener.onComplete();
            return;
        }

        if (type.equals(STRINGS[15])) {
            // Running is set before the buffer is drained, so messages enqueued from then on go
            // straight to send instead of into the buffer.
            setRunning(true);
            TraceLogger.onSessionStarted();
            sendQueued();
            return;
        }

        if (type.equals(STRINGS[12])) {
            if (listener == null) {
                ApptimizeLog.warningNoTrace(TAG, STRINGS[16]);
                return;
            }
            listener.onResultReceived(msg);
            return;
        }

        if (type.equals(STRINGS[9])) {
            try {
              // Builds the evaluation context from the session's state as it is when the message
              // arrives. Parse and config failures are logged and the message is dropped without a
              // reconnect.
              JSONObject eventJSON = msg.getJSONObject(STRINGS[17]);
              ActionEvent actionEvent = ActionEvent.fromJson(eventJSON, sdkContext);
              session.addActionEvent(actionEvent);
              List<Item2> events = actionEvent.getItems();
              EvalContext evalContext = new EvalContext(this.session.getTargetedVariants(), this.session.getImpressedVariants(), this.session.getScreenName(), this.session.getCoreStateTime(), this.session.getCustomAttributes(), DeviceInfo.current(), -1);
              sendBatch(events, evalContext);
            } catch (ConfigException2 e) {
              ApptimizeLog.warningNoTraceThrowable(TAG, STRINGS[25], e);
            } catch (JSONException e) {
              ApptimizeLog.warningNoTraceThrowable(TAG, STRINGS[11], e);
            }

            return;
        }

        if (type.equals(STRINGS[24])) {
            sendKeys();
            return;
        }

        if (type.equals(STRINGS[33])) {
            // optInt yields 0 for a missing code, which takes the reconnect path. Code 8 closes
            // the reporter for good and logs an error, adding the sender identity only when it
            // differs from the default.
            int code = msg.optInt(STRINGS[20]);

            if (code == 8) {
                close();

                String appName = "";
                if (!Identity2.getDefault().equals(sender.getIdentity())) {
                    appName = STRINGS[31] + sender.getIdentity();
                }
                ApptimizeLog.errorTaggedNoTrace(TAG, STRINGS[6] + appName + STRINGS[28]);
                return;
            }
            ApptimizeLog.debugTagged(TAG, STRINGS[10] + msg);

            sender.reconnect();
            return;
        }

        ApptimizeLog.debugTagged(TAG, STRINGS[13] + msg);
        sender.reconnect();
    }

    public void stopSession() {
        refreshTimer.stop();
    }

    public boolean isReady() {
        return sender.isConnected();
    }

    public void send(JSONObject json) {
        // Wraps the payload in an envelope with a fixed type key and sends it at once, whether or
        // not the start message has arrived.
        JSONObject msgEnvelope = new JSONObject();

        try {
            msgEnvelope.put(STRINGS[68], STRINGS[69]);

            msgEnvelope.put(STRINGS[66], json);

            sender.send(msgEnvelope);
        } catch (JSONException e) {
            ApptimizeLog.errorThrowable(TAG, STRINGS[67], e);
        }
    }

    public void enqueue(JSONObject json) {
        // The running check and the buffer add happen together under the lock that setRunning also
        // uses. The direct send runs only after the lock is released.
        synchronized (this) {
            if (!isRunning()) {
                queue.add(json);
                return;
            }
        }
        send(json);
    }

    private void sendQueued() {
        // drain empties the buffer, and each message then goes through send, so it gets the
        // envelope too.
        for (JSONObject json : queue.drain()) {
            send(json);
        }
    }

    public void logEvent(JSONObject msg) {
        // A missing variant field is logged as an error and nothing is thrown.
        try {
            String variant = msg.getString(STRINGS[58]);
            ApptimizeLog.infoTaggedNoTrace(TAG, STRINGS[59] + variant);

        } catch (JSONException e) {
            ApptimizeLog.errorThrowable(TAG, STRINGS[60], e);
        }
    }

    private void unsupported(JSONObject msg) {
        // The exception is not caught here or in handleMessage, so it reaches whoever delivered
        // the message.
        throw new UnsupportedOperationException(STRINGS[65]);
    }

    private void openSession() {
        session.refresh();
    }

    // Message senders

    public void sendEvent(String eventName, KeyType keyType, Map<String, Object> attrs) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[51], STRINGS[52]);
            msg.put(STRINGS[50], eventName);

            msg.put(STRINGS[48], keyType.getKey());
            msg.put(STRINGS[47], new JSONObject(attrs));

            // Sent directly without buffering. The attribute map is converted with
            // JSONObject(Map).
            send(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[49]);
        }
    }

    public void sendMessage(String message) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[40], STRINGS[43]);
            msg.put(STRINGS[42], message);

            // Buffered until start, unlike sendEvent.
            enqueue(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[41]);
        }
    }

    public void sendTimer(long value) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[57], STRINGS[56]);
            msg.put(STRINGS[55], value);

            // Buffered until start, then a view trace entry is logged.
            this.enqueue(msg);
            ViewTrace.log(STRINGS[54]);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[53]);
        }
    }

    public void sendBatch(List<Item2> items, EvalContext evalContext) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[73], STRINGS[72]);

            JSONArray itemArray = new JSONArray();

            // Items without an id are skipped. For ids 5, null and 7 the array gets two entries,
            // and an empty list still sends a message with an empty array.
            for (Item2 item : items) {
                Long id = item.getId();
                if (id == null) {
                    continue;
                }
                itemArray.put(new ItemEntry(id, item, evalContext));
            }

            msg.put(STRINGS[74], itemArray);
            send(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[71]);
        }
    }

    public void sendKeys() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[39], STRINGS[36]);

            JSONArray keyArray = new JSONArray();

            // Collects the names of the session's entries under the default KeyProvider.
            for (String key : session.getEntries(KeyProvider.getDefault()).keySet()) {
                keyArray.put(key);
            }

            msg.put(STRINGS[38], keyArray);
            // Passed to the sender without the envelope that send adds.
            sender.send(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[37]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[63], STRINGS[62]);

            JSONArray variableArray = new JSONArray();
            Map<String, List<ApptimizeVar>> apptimizeVars = VariableRegistry.getAll();

            // Flattens every registered variable from all lists into one array, which is also sent
            // without an envelope.
            for (List<ApptimizeVar> vars : apptimizeVars.values()) {
                for (ApptimizeVar<?> var : vars) {
                    String key = VariableUtils.getName(var);
                    Object value = VariableUtils.getValue(var);
                    variableArray.put(new VariableEntry(var, key, value));
                }
            }

            msg.put(STRINGS[64], variableArray);
            sender.send(msg);
        } catch (JSONException e) {
            ApptimizeLog.error(TAG, STRINGS[61]);
            return;
        }
    }

    // Hook creation

    private EventTracker createUpdateHook() {
        // Binds a method taking a Date. If the reflective lookup throws, the error is logged and
        // null is returned, so timeTask can be null.
        EventTracker result = null;

        try {
            result = new MethodBinder(this)
                    .addMethod(STRINGS[76], ApptimizeSessionReporter.class.getDeclaredMethod("", Date.class))
                    .build(sdkContext.getSession());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, STRINGS[75], e);
        }

        return result;
    }

    private EventTracker createStartHook() {
        // Same as createUpdateHook but for a no-argument method, and its result becomes syncTask.
        EventTracker result = null;

        try {
            result = new MethodBinder(this)
                    .addMethod(STRINGS[77], ApptimizeSessionReporter.class.getDeclaredMethod(""))
                    .build(sdkContext.getSession());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, STRINGS[78], e);
        }

        return result;
    }

    // Callbacks

    private class SessionCallback implements Holder.ContainerCallback {
        @Override
        public void onInit() {
        }

        /**
         * Holder exceptions are only logged, and initialisation is ignored.
         */
        @Override
        public void onException(Exception e) {
            ApptimizeLog.error(TAG, e.toString());
        }
    }

    /**
     * Receives resolver results and uses them to set the start time and control the refresh timer.
     */
    private class ListenerCallback implements ValueResolver.ResolverCallback {
        @Override
        public void onCancel() {
        }

        @Override
        public void onFinish(Map<String, String> attrs) {
            // In debug mode, or when no timestamp is present, the timer stops and startTime keeps
            // its value.
            if (debug) {
                refreshTimer.stop();
                return;
            }

            if (!attrs.containsKey("lastModifiedTimestamp")) {
                refreshTimer.stop();
                return;
            }

            ApptimizeLog.debugNoTrace(TAG, "Starting refresh timer");

            try {
                // A value of 5000 sets the start time to 5000 ms after the epoch. An unparsable
                // value is logged and ignored, but the timer is still reset.
                long timestampMillis = Long.parseLong(attrs.get("lastModifiedTimestamp"));

                ApptimizeLog.debugNoTrace(TAG, "Setting the start time to " + new Date(timestampMillis));
                startTime.set(new Date(timestampMillis));
            } catch (NumberFormatException e) {
                ApptimizeLog.debugThrowable(TAG, "Ignored exception: ", e);
            }

            refreshTimer.reset();
        }
    }

    private class QueueCallback implements EventQueue2.QueueCallback {
        /**
         * Variables are sent again each time the connection opens.
         */
        @Override
        public void onOpen() {
            sendVariables();
        }

        @Override
        public void onMessage(JSONObject msg) {
            ApptimizeLog.debugTagged(TAG, "Handling incoming message: " + msg);
            handleMessage(msg, sdkContext);
        }

        @Override
        public void onOpenMessage(JSONObject msg) {
            ApptimizeLog.debugTagged(TAG, "Sending queued message: " + msg);

            // Null queued messages are skipped instead of being sent.
            if (msg == null) {
                ApptimizeLog.debugTagged(TAG, "Skipping queued message");
                return;
            }

            send(msg);
        }

        @Override
        public void onClose() {
            ApptimizeLog.debugTagged(TAG, "Disconnected from the app-instance authority.");
        }
    }

    /**
     * Turns one item into an entry with single-letter keys. Impressions use type "i", while
     * tracked and HTTP events use "e". Other item types, including TrackCodeBlockMessage, get only
     * the shared context under "z".
     */
    private class ItemEntry extends JSONObject {
        public ItemEntry(Long id, Item2 item, EvalContext context) throws JSONException {
            super();

            if (item instanceof Impression) {
                Impression impression = (Impression) item;
                put("d", impression.getTimestamp().getTime());
                put("l", "i");
                put("i", id);
                put("cid", impression.getCodeBlockId());
                put("c", impression.getEvaluatingId());

                put("v", impression.getVariantId());
                JSONObject overrides = impression.getOverrides();
                // Overrides are written only when present.
                if (overrides != null) {
                    put("o", overrides);
                }
            } else if (item instanceof TrackCodeBlockMessage) {

            } else if (item instanceof TrackEventItem) {
                TrackEventItem event = (TrackEventItem) item;
                put("d", event.getTimestamp().getTime());
                put("l", "e");
                put("i", id);

                put("e", event.getEventName());
                put("u", event.getKeyType().getKey());
                put("c", new JSONObject(event.getAttrs()));
            } else if (item instanceof HttpEvent) {
                HttpEvent event = (HttpEvent) item;
                put("d", event.getTimestamp().getTime());
                put("l", "e");
                put("i", id);
                // HTTP events reuse the event layout with a fixed name, and here "c" holds the
                // duration rather than attributes.
                put("e", "http");
                put("a", event.getUrl());
                put("b", event.getStatusCode());
                put("c", event.getDuration());
            }

            JSONObject contextJson = new JSONObject();
            contextJson.put("targetedVariants", EvalContext.encodeTargetedVariants(context.getTargetedVariants()));
            contextJson.put("impressedVariants", new JSONArray(context.getImpressedVariants()));
            contextJson.put("screenName", context.getScreenName());
            contextJson.put("coreStateTime", context.getCoreStateTime());
            put("z", contextJson);
        }
    }

    private class VariableEntry extends JSONObject {
        /**
         * Writes the type, name, current value and default value of a variable.
         */
        public VariableEntry(ApptimizeVar var, String name, Object value) throws JSONException {
            put("s", VariableUtils.getType(var));
            put("k", name);
            put("m", value);
            put("v", VariableUtils.getDefaultValue(var));

            if (value != null) {
                // "c" is written only for a non-null value whose current value from VariableUtils
                // is a list or dict. It takes the name of the default value.
                if (VariableUtils.getValue(var) instanceof ApptimizeList || VariableUtils.getValue(var) instanceof ApptimizeDict) {
                    put("c", ((McvBase) VariableUtils.getDefaultValue(var)).getName());
                }
            }
        }
    }

    @Override
    public long getStateValue() {
        // Always 0. The Lifecycle callbacks below do nothing, so pausing comes only from setPaused
        // and clampTime.
        return 0;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }
}
