/*
 * Orders outgoing records on the event thread: the public entry points only post tasks to
 * manager.eventThread, and the package-level methods those tasks call do the work there. Each
 * record is stamped with the current session id and a strictly increasing timestamp, then gets the
 * next sequence number when it is passed to manager.uploader. The stored count plus held records
 * is capped at 1000; crossing it enqueues one metric record and sets throttled, which persistBatch
 * clears only when the recounted stored total reaches zero. While queueing is on, records wait in
 * queuedRecords until flushQueued releases them.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues event records on the event thread, assigns their sequence numbers and timestamps and stores them.
 * Recording can be halted using {@link #stop()}.
 */
class EventQueue implements QueueController {

	final EventManager manager;

	// State items
	private final QueueController owner;
	/**
	 * Volatile because processRecord, applySessionId and enqueueRange read it without the lock
	 * that stop holds while setting it.
	 */
	private volatile boolean stopped;
	/**
	 * Holds at most one outstanding latch; null means no sync is in progress.
	 */
	private AtomicReference<CountDownLatch> syncLatch;

	// Data items
	private long lastTimestamp;
	/**
	 * Last number handed out; deliverRecord gives the next record sequenceNumber + 1, so fresh
	 * state numbers records from 1.
	 */
	private long sequenceNumber;
	/**
	 * Records delivered to the uploader but not yet deleted from the store; together with
	 * queuedRecords.size() it is the total reserveSlots checks.
	 */
	private int pendingCount;
	/**
	 * True when the previous processed record was of type FLUSH, so a run of flush records
	 * collapses to the first one.
	 */
	private boolean lastRecordFlag;
	private String sessionId;
	/**
	 * Latest requested session id, which can differ from sessionId when applySessionId could not
	 * reserve slots; persistBatch retries it.
	 */
	private String pendingSessionId;
	private Map<String, Object> lastMetadata;

	private boolean throttled;
	private boolean queueing;
	private List<RequestBuilder> queuedRecords;

	/**
	 * The handler of the queue thread.
	 */
	private Handler handler;

	private static final String[] STRINGS;

	static {
		// Fills STRINGS one slot at a time: step starts at -1, the default branch writes slot 0
		// and sets step 0, each case k writes slot k + 1, and case 6 writes slot 7 and publishes
		// the table.
		String[] values = new String[8];
		int slot = 0;
		String encoded = "";
		int step = -1;
		outer:
		while (true) {
			int current = step;
			char[] buffer = encoded.toCharArray();
			int length = buffer.length;
			int pos = 0;
			boolean checking = true;
			if (length == 1) {
				checking = false;
			}
			while (true) {
				if (!checking) {
					char[] work = buffer;
					int index = pos;
					while (true) {
						char ch = work[index];
						char key;
						switch (pos % 5) {
							case 0: {
								key = '\u001a';
								break;
							}
							case 1: {
								key = '\u0013';
								break;
							}
							case 2: {
								key = 'O';
								break;
							}
							case 3: {
								key = '\u0013';
								break;
							}
							default: {
								key = 'L';
								break;
							}
						}
						work[index] = (char) (ch ^ key);
						++pos;
						if (length != 0) {
							break;
						}
						work = buffer;
						index = length;
					}
					checking = true;
					continue;
				}
				if (length <= pos) {
					String value = new String(buffer).intern();
					switch (current) {
						case 0:
							values[slot] = value;
							slot = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							values[slot] = value;
							slot = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							values[slot] = value;
							slot = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							values[slot] = value;
							slot = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							values[slot] = value;
							slot = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							values[slot] = value;
							slot = 7;
							encoded = "";
							step = 6;
							continue outer;
						case 6:
							values[slot] = value;
							STRINGS = values;
							break outer;
						default:
							values[slot] = value;
							slot = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				checking = false;
			}
		}
	}

	/**
	 * All fields are set before initializeIfEnabled posts LoadStateTask, so the task finds
	 * initialized counters when it runs on the event thread.
	 */
	EventQueue(EventManager manager) {
		this.manager = manager;
		owner = this;
		stopped = false;
		lastTimestamp = 0;
		sequenceNumber = 0;
		pendingCount = 0;
		throttled = false;
		sessionId = null;
		pendingSessionId = sessionId;
		syncLatch = new AtomicReference<CountDownLatch>(null);
		lastRecordFlag = false;
		queueing = false;
		queuedRecords = new ArrayList<RequestBuilder>();
		initializeIfEnabled();
		handler = null;
	}

	/**
	 * Synchronized and guarded by stopped, so uploader.stop is called at most once.
	 */
	@Override
	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			manager.uploader.stop();
		}
	}

	@Override
	public synchronized boolean isStopped() {
		return stopped;
	}

	/**
	 * compareAndSet lets only the first caller post a QueueSyncTask; later calls do nothing until
	 * finishSync clears the slot.
	 */
	@Override
	public void startSync() {
		CountDownLatch newLatch = new CountDownLatch(1);
		if (syncLatch.compareAndSet(null, newLatch)) {
			manager.eventThread.post(new QueueSyncTask(this, newLatch));
		}
	}

	@Override
	public void finishSync() {
		// getAndSet(null) both releases the waiter and frees the slot for the next startSync; with
		// no sync pending it is a no-op.
		CountDownLatch latch = syncLatch.getAndSet(null);
		if (latch != null) {
			latch.countDown();
		}
	}

	@Override
	public void updateSessionId(String sessionId) {
		// Posting rather than applying directly keeps the session change ordered with records
		// already posted.
		manager.eventThread.post(new SessionIdTask(this, sessionId));
	}

	@Override
	public void submitRecord(RequestBuilder<?, ?> record, FlushPolicy flushPolicy) {
		manager.eventThread.post(new RecordTask(this, record, flushPolicy));
	}

	@Override
	public void submitBatch(List<JSONObject> eventsArray, HttpURLConnection conn) {
		manager.eventThread.post(new BatchTask(this, eventsArray, conn));
	}

	private void initializeIfEnabled() {
		// When threads are disabled no state is loaded, so counters, timestamps and session id
		// keep their zero or null defaults.
		if (manager.context.threads().isEnabled()) {
			manager.eventThread.post(new LoadStateTask(this));
		}
	}

	void loadState() {
		// Relaxes StrictMode so the store can be read on this thread; the old policy is restored
		// in the outer finally.
		StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
		try {
			EventStore store = manager.storage.getProvider().createStore();
			try {
				JSONObject snapshot = store.getSnapshot();
				int pendingEvents = store.getPendingCount();
				store.flush();

				// A null snapshot leaves the defaults in place; a JSONException part-way leaves
				// the fields read before it updated.
				if (snapshot != null) {
					sequenceNumber = Guard.readSequence(snapshot);
					lastTimestamp = Guard.readTimestamp(snapshot);
					// The metadata is copied into an unmodifiable map.
					lastMetadata = Collections.unmodifiableMap(new HashMap<String, Object>(Guard.readMetadata(snapshot)));
					pendingCount = pendingEvents;
					sessionId = Guard.readSessionId(snapshot);
					pendingSessionId = sessionId;
				}
			} catch (JSONException e) {
				ApptimizeLog.errorTaggedThrowable(EventManager.LOG_TAG, STRINGS[6], e);
			} finally {
				store.reset();
			}
		} finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}
	}

	void applySessionId(String sessionId) {
		if (stopped) {
			return;
		}
		// Set before any early return, so a change blocked by throttling is retried by
		// persistBatch.
		pendingSessionId = sessionId;
		if (ErrorUtils.equalsNullSafe(this.sessionId, sessionId)) {
			return;
		}
		// Two slots: one for each record below.
		if (!reserveSlots(2)) {
			return;
		}
		// Record the new session id, then the one it replaces
		ValueSource<?> idRecord = KeyedValuePayload.create();
		idRecord.setName(sessionId);
		manager.prepareRecord(idRecord);
		enqueueRecord(idRecord);
		// sessionId changes only after the first record is enqueued, so that record carries the
		// old id and the second one the new id, with the old id as its value.
		String previous = this.sessionId;
		this.sessionId = sessionId;
		StringFieldBuilder<?> sessionRecord = SessionFactory.create();
		sessionRecord.setValue(previous);
		manager.prepareRecord(sessionRecord);
		enqueueRecord(sessionRecord);
	}

	void processRecord(RequestBuilder<?, ?> record, FlushPolicy flushPolicy) {
		// Must run on the event thread; all counters here are unsynchronized.
		manager.context.threads().checkThread();
		if (stopped) {
			return;
		}

		// Runs before the flush and throttle checks, so lastMetadata follows even records that are
		// then dropped.
		checkMetadata(record);

		boolean isFlushRecord = record.getType() == ClientContext.FLUSH;
		if (isFlushRecord && lastRecordFlag) {
			// If the last record was one of the flush ones, skip it
			ApptimizeLog.debug(EventManager.LOG_TAG, STRINGS[7]);
			return;
		}
		// Updated before reserveSlots, so a dropped flush record still suppresses the next one.
		lastRecordFlag = isFlushRecord;

		// Two slots: the record itself and a range record that flushOldRecord may add.
		if (reserveSlots(2)) {
			flushOldRecord(record);
			enqueueRecord(record);

			if (flushPolicy == FlushPolicy.IMMEDIATE) {
				manager.uploader.requestFlush();
			}
		}
	}

	private void enqueueRecord(RequestBuilder<?, ?> record) {
		// Timestamps are fixed at enqueue time, but held records get sequence numbers only when
		// delivered, so numbers follow release order.
		record.setSessionId(sessionId);
		assignTimestamp(record);
		if (queueing) {
			queuedRecords.add(record);
			if (Guard.branch == 0) {
				return;
			}
		}
		deliverRecord(record);
	}

	private void deliverRecord(RequestBuilder<?, ?> record) {
		// The number is set before build, so the built payload carries it.
		record.setSequenceNumber(sequenceNumber + 1);
		sequenceNumber += 1;
		manager.uploader.add(record.build());
		pendingCount += 1;
	}

	private void checkMetadata(RequestBuilder<?, ?> record) {
		manager.context.threads().checkThread();
		Map<String, Object> metadata = record.getMetadata();
		// Null lastMetadata (fresh state) skips the check; because lastMetadata is then replaced,
		// only the first record after a change logs the error.
		if (lastMetadata != null && !MapUtils.areEqual(metadata, lastMetadata)
				&& record.getType() != ClientContext.METADATA_CHANGE) {
			ApptimizeLog.errorNoTrace(EventManager.LOG_TAG, STRINGS[0]);
		}
		lastMetadata = metadata;
	}

	/**
	 * Whether we should continue enqueueing events.
	 * @param slots
	 *            The number of free slots we would like to reserve.
	 * @return {@code true} if there was enough space.
	 */
	private boolean reserveSlots(int slots) {
		// Example: pendingCount 990, 9 held, slots 2 gives 1001 > 1000, so a metric record with
		// count 999 is enqueued, bypassing this check, throttled is set and false returned; later
		// calls return false without another metric record.
		int currentEventCount = pendingCount + queuedRecords.size();
		if (throttled || currentEventCount + slots > 1000) {
			if (throttled) {
				return false;
			}
			IntRecordSource<?> metricRecord = IntRecord.create();
			manager.prepareRecord(metricRecord);
			metricRecord.setCount(currentEventCount);
			enqueueRecord(metricRecord);
			throttled = true;
			return false;
		}
		return true;
	}

	/**
	 * Writes a range record when the given record is at least 60 seconds older than the last timestamp.
	 * @param newRecord
	 *            The record about to be enqueued.
	 */
	private void flushOldRecord(RequestBuilder<?, ?> newRecord) {
		// Example: lastTimestamp 100000 and a record stamped 40000, which is exactly 60000
		// earlier, so a range record is written.
		if (newRecord.getTimestamp() <= lastTimestamp - 60000) {
			enqueueRange(newRecord.getTimestamp(), newRecord.getRawTime());
		}
	}

	private void assignTimestamp(RequestBuilder<?, ?> record) {
		// Keeps a newer timestamp; otherwise uses lastTimestamp + 1, e.g. last 500 and record 480
		// gives 501, so timestamps never repeat or go back.
		if (record.getTimestamp() > lastTimestamp) {
			record.setTimestamp(record.getTimestamp());
			lastTimestamp = record.getTimestamp();
			if (Guard.branch == 0) {
				return;
			}
		}
		record.setTimestamp(lastTimestamp + 1);
		lastTimestamp += 1;
	}

	/**
	 * Writes a range record and moves the last timestamp back to just before the given one.
	 * @param start
	 *            The timestamp of the record that caused the range.
	 * @param end
	 *            The raw time of the record that caused the range.
	 */
	private void enqueueRange(long start, long end) {
		if (stopped) {
			return;
		}
		TimedBuilder rangeRecord = RangeRecord.create();
		manager.prepareRangeRecord(rangeRecord);
		rangeRecord.setTimestamp(start);
		rangeRecord.setRawTime(end);
		rangeRecord.setRangeInfo(manager.rangeInfo);
		// Continuing the example: the range spans 100001 to 40000; lastTimestamp becomes 39999, so
		// the range record keeps 40000 and the triggering record then gets 40001.
		long observed = lastTimestamp + 1;
		lastTimestamp = start - 1;
		rangeRecord.setStart(observed).setEnd(start);
		enqueueRecord(rangeRecord);
	}

	public void persistBatch(List<JSONObject> eventsArray, HttpURLConnection conn) {
		int x = Guard.branch;
		manager.context.threads().checkThread();
		// An empty batch changes nothing, which also guarantees buildBatchRecord has a first and
		// last element.
		if (eventsArray.size() == 0) {
			return;
		}

		boolean wasThrottled = throttled;

		StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
		try {
			boolean success = false;
			StoreProvider provider = manager.storage.getProvider();

			// Locks the uploader so its pending records cannot change between the recount,
			// writePending and onStoreCommitted.
			synchronized (manager.uploader) {
				Accessor accessor = provider.createAccessor();
				try {
					accessor.deleteRecords(eventsArray);
					// Recounted from the store plus the uploader, not decremented, so the total
					// reflects what remains after the delete.
					pendingCount = accessor.getPendingCount() + manager.uploader.getPendingCount();
					if (pendingCount == 0) {
						throttled = false;
					}
					// One slot for the record carrying the batch's sequence range and server date.
					if (reserveSlots(1)) {
						enqueueRecord(buildBatchRecord(eventsArray, conn));
					}
					// Retries a session change that applySessionId could not record earlier.
					if (!ErrorUtils.equalsNullSafe(pendingSessionId, sessionId)) {
						applySessionId(pendingSessionId);
					}
					// Pending records are written and flushed in the same accessor session as the
					// deletion.
					manager.uploader.writePending(accessor);
					accessor.flush();
					success = true;
				} finally {
					// Runs even when a step throws; on failure throttled returns to its value
					// before the batch and onStoreCommitted is not called.
					accessor.reset();
					if (success) {
						manager.uploader.onStoreCommitted();
						if (x != 0) {
							throttled = wasThrottled;
						}
					} else {
						throttled = wasThrottled;
					}
					// bring pendingCount in line with the stored count
					pendingCount = manager.countPendingEvents();
				}
			}
		} finally {
			StrictMode.setThreadPolicy(threadPolicy);
		}
	}

	private RequestBuilder<?, ?> buildBatchRecord(List<JSONObject> eventsArray, HttpURLConnection conn) {
		manager.context.threads().checkThread();
		long startTime = -1;
		long endTime = -1;
		try {
			// Reads sequence numbers from the first and last events; either stays -1 if a read
			// throws.
			startTime = Guard.readSequence(eventsArray.get(0));
			endTime = Guard.readSequence(eventsArray.get(eventsArray.size() - 1));
		} catch (JSONException e) {
			ApptimizeLog.errorTaggedThrowable(EventManager.LOG_TAG, STRINGS[3], e);
		}

		long serverDate = -1;
		// getHeaderField returns null when the header is absent, which leaves serverDate at -1.
		String dateFromHTTP = conn.getHeaderField(STRINGS[5]);
		if (dateFromHTTP != null) {
			// A parse failure also leaves serverDate at -1; the record is built in every case.
			SimpleDateFormat format = new SimpleDateFormat(STRINGS[1]);
			try {
				Date date = format.parse(dateFromHTTP);
				serverDate = date.getTime();
			} catch (ParseException e) {
				ApptimizeLog.errorThrowable(EventManager.LOG_TAG, STRINGS[4] + dateFromHTTP, e);
				if (Guard.branch != 0) {
					ApptimizeLog.info(EventManager.LOG_TAG, STRINGS[2]);
				}
			}
		} else {
			ApptimizeLog.info(EventManager.LOG_TAG, STRINGS[2]);
		}
		TimestampBuilder<?> timeRecord = TimestampQuery.create();
		manager.prepareRecord(timeRecord);
		return timeRecord.setServerDate(serverDate).setStartTime(startTime).setEndTime(endTime);
	}

	@Override
	public void onStreamReady() {
		// Posted so the work runs on the event thread.
		manager.eventThread.post(new StreamReadyTask(this));
	}

	@Override
	public void submitAcknowledged(Set<KeyType> keys) {
		manager.eventThread.post(new AcknowledgeTask(this, keys));
	}

	void flushQueued(Set<KeyType> userKeys) {
		int x = Guard.branch;
		// Only acts while queueing; queueing is cleared first, so later records are delivered
		// directly.
		if (queueing) {
			queueing = false;
			for (RequestBuilder record : queuedRecords) {
				KeyType type = record.getKey();
				// A record with a null key, or a key in userKeys, is delivered; the rest are
				// skipped.
				if (type != null && !userKeys.contains(type) && x == 0) {
					continue;
				}
				deliverRecord(record);
				if (x != 0) {
					break;
				}
			}
			// Clearing drops skipped records for good; they were never numbered or counted.
			queuedRecords.clear();
			manager.uploader.requestFlush();
		}
	}

	void ensureHandler() {
		// Without useHandlerThread nothing is created and the caller does not wait.
		if (!EventManager.useHandlerThread) {
			return;
		}
		// The queue thread and its Handler are created once and reused.
		if (handler == null) {
			// Start the queue thread
			LooperThread2 queueTh = new LooperThread2(this);
			queueTh.start();

			handler = new Handler(queueTh.getLooper());
		}
		final CountDownLatch latch = new CountDownLatch(1);
		handler.post(new HandlerSyncTask(this, latch));
		// Wait until the queue thread has run the posted task
		try {
			// Blocks the caller until the queue thread has run HandlerSyncTask; if interrupted it
			// restores the interrupt flag and returns without waiting.
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Holds back the records until their keys are acknowledged ({@link #submitAcknowledged}). */
	void startQueueing() {
		// Affects only records enqueued after this call; records already delivered are not held.
		queueing = true;
	}
}
