package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The public face of the event queue ({@link EventQueue}): the calls post their work to the event thread.
 */
public interface QueueController {
    void stop();

    boolean isStopped();

    /**
     * startSync and finishSync bracket a sync; QueueSyncTask calls finishSync after the queue
     * thread is ready.
     */
    void startSync();

    void finishSync();

    void updateSessionId(String sessionId);

    void submitRecord(RequestBuilder<?, ?> record, FlushPolicy flushPolicy);

    void submitBatch(List<JSONObject> events, HttpURLConnection conn);

    void onStreamReady();

    void submitAcknowledged(Set<KeyType> keys);
}
