package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The setup's queue is private to its Holder, so each test makes a queue as the setup does (over the
 * setup's SQLite store and clock) and joins it to the setup's Holder, the sink of the diagnostic events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    private AppInstance runtime;
    private Settings store;
    private EventQueue queue;

    @Before
    public void setUp() {
        runtime = Setups.start();
        store = DataStoreHelper.getInstance(RuntimeEnvironment.getApplication(), StorageMode.PRIMARY,
                (ThreadPoolExecutor) ExecutorHolder.executor);
        queue = new EventManager(store, runtime.getSdkContext().getClock(), null).createQueue();
        runtime.getHolder().setEventQueue(queue);
    }

    /** Runs what was posted to the event thread, then gives the records the uploader holds (as JSON). */
    @SuppressWarnings("unchecked")
    private List<JSONObject> records() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        // The marker runs after the work posted before it, provided the event thread runs posts in
        // order; only then are the pending records complete.
        queue.manager.eventThread.post(() -> done.set(true));
        Setups.until(done::get);
        final List<JSONObject> out = new ArrayList<>();
        // The proxy captures what insertRecords is given and returns null for every other call, so
        // nothing reaches a real store.
        queue.manager.uploader.writePending((Accessor) Proxy.newProxyInstance(Accessor.class.getClassLoader(),
                new Class<?>[] {Accessor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("insertRecords")) {
                        for (BaseRecord record : (List<BaseRecord>) args[0]) {
                            out.add(record.toJson());
                        }
                    }
                    return null;
                }));
        return out;
    }

    private ParamsBuilder<?> event(String name, long timestamp) {
        // Every test event uses an anonymous key with empty params and extras; only name and
        // timestamp vary.
        return KeyedRecord.create().setName(name).setKeyType(KeyType.ANONYMOUS).setParams(new HashMap<String, Object>())
                .setTimestamp(timestamp).setExtras(Collections.<String, Object>emptyMap());
    }

    @Test
    public void diagnosticEventIsRecordedInItsSessionAndHeldWhileTheStoreFails() throws Exception {
        long before = System.currentTimeMillis();
        queue.updateSessionId("s1");
        runtime.getSdkContext().getEventReporter().recordEvent(EventType.EMPTY_BODY, Collections.<String, Object>singletonMap("n", 1));
        List<JSONObject> records = records();

        // The session start comes first and the diagnostic event third; seq 3 shows that sequence
        // numbers count every record from 1.
        assertEquals(3, records.size());
        assertEquals("sessionStart", records.get(0).getString("type"));
        assertEquals("s1", records.get(0).getString(""));
        JSONObject event = records.get(2);
        assertEquals("event", event.getString("type"));
        assertEquals(3, event.getLong("seq"));
        assertEquals("s1", event.getString("sessionId"));
        // stamped with the time it was recorded (no clock-range record before it)
        assertTrue(event.getLong("ts") >= before);
        // the record's own fields go under the blank key: the last one written (the attributes) is what remains
        assertEquals(1, event.getJSONObject("").getInt("n"));

        // the blank DB name: the store cannot find its file, so the records stay with the uploader, unstored
        assertThrows(StringIndexOutOfBoundsException.class, () -> store.createStore());
        assertThrows(StringIndexOutOfBoundsException.class, () -> store.createAccessor());
        // All three records stay pending with the uploader.
        assertEquals(3, queue.manager.uploader.getPendingCount());
    }

    @Test
    public void sessionIdChangeRecordsTheNewAndThePreviousIdOnce() throws Exception {
        // A repeated id records nothing. s1, s1, s2 gives two records for s1, then one start and
        // one end for s2.
        queue.updateSessionId("s1");
        queue.updateSessionId("s1");
        queue.updateSessionId("s2");
        List<JSONObject> records = records();

        assertEquals(4, records.size());
        JSONObject start = records.get(2);
        JSONObject end = records.get(3);
        assertEquals("sessionStart", start.getString("type"));
        assertEquals("s2", start.getString(""));
        assertEquals("s1", start.getString("sessionId"));
        assertEquals("sessionEnd", end.getString("type"));
        assertEquals("s1", end.getString("previousSessionId"));
        assertEquals("s2", end.getString("sessionId"));
    }

    @Test
    public void recordAMinuteOlderThanTheLastIsPrecededByAClockRangeRecord() throws Exception {
        // Worked: b is 59999 ms back, under a minute, so it moves to t + 1. c is 120000 ms back,
        // so a range record at t - 120000 precedes it and c lands at t - 120000 + 1.
        long t = System.currentTimeMillis() + 1000000;
        queue.submitRecord(event("a", t), FlushPolicy.DEFERRED);
        queue.submitRecord(event("b", t - 59999), FlushPolicy.DEFERRED);
        queue.submitRecord(event("c", t - 120000), FlushPolicy.DEFERRED);
        List<JSONObject> records = records();

        assertEquals(4, records.size());
        // less than a minute back: no range, the record is moved just after the last one
        assertEquals("event", records.get(1).getString("type"));
        assertEquals(t + 1, records.get(1).getLong("ts"));
        JSONObject range = records.get(2);
        assertEquals("clockRange", range.getString("type"));
        assertEquals(t - 120000, range.getLong("ts"));
        // start and end share the blank key: the end (the old record's time) is what remains
        assertEquals(t - 120000, range.getLong(""));
        assertEquals(t - 120000 + 1, records.get(3).getLong("ts"));
    }

    @Test
    public void thousandPendingRecordsThrottleWithOneOverflowRecord() throws Exception {
        // 1100 submits are capped at 1000 held records: 999 events and one throttled record whose
        // blank-key value is 999.
        for (int i = 0; i < 1100; i++) {
            queue.submitRecord(event("e" + i, 1), FlushPolicy.DEFERRED);
        }
        // Once the cap is reached, the session change is dropped as well.
        queue.updateSessionId("late");
        List<JSONObject> records = records();

        assertEquals(1000, records.size());
        JSONObject last = records.get(999);
        assertEquals("throttled", last.getString("type"));
        assertEquals(999, last.getInt(""));
        for (JSONObject record : records.subList(0, 999)) {
            assertEquals("event", record.getString("type"));
        }
        assertFalse(records.toString().contains("late"));
    }
}
