package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live-session channel to the dashboard server: a WebSocket connection (Java-WebSocket's client) to
 * the address of the {@link AppConfig}, carrying one JSON object per text message. {@link #connect()} keeps
 * it open (it reconnects with a growing delay when the connection drops) until {@link #disconnect()};
 * messages sent while it is not open wait (the last {@value #MAX_PENDING}) and go out when it opens.
 */
public class EventQueue2 {
    static final String TAG = EventQueue2.class.getSimpleName();
    /**
     * When the buffer is full, the oldest message is dropped: the 101st unsent message pushes out
     * the first.
     */
    static final int MAX_PENDING = 100;
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final long MIN_RETRY_MS = 1000L;
    /**
     * The delay doubles after each drop, 1 s, 2 s, 4 s … 32 s, then stays at 60 s; a successful
     * open resets it to 1 s.
     */
    static final long MAX_RETRY_MS = 60000L;

    /** Told about the channel's life and the incoming messages (on the channel's thread). */
    public interface QueueCallback {
        void onOpen();

        void onMessage(JSONObject msg);

        /** The opening message of a new connection (who is connecting), to be sent by the callee. */
        void onOpenMessage(JSONObject msg);

        void onClose();
    }

    private final String bundleId;
    private final AppConfig appConfig;
    private final QueueCallback callback;
    private final Deque<String> pending = new ArrayDeque<String>();

    /**
     * Set by connect(), cleared by disconnect(); retries are scheduled only while it is true.
     */
    private boolean wanted;
    private Channel channel;
    private long retryDelay = MIN_RETRY_MS;

    public EventQueue2(String bundleId, AppConfig appConfig, QueueCallback callback, SdkContext context) {
        this.bundleId = bundleId;
        this.appConfig = appConfig;
        this.callback = callback;
    }

    /** Opens the channel (if it is not open or opening) and keeps it open. */
    public synchronized void connect() {
        wanted = true;
        if (channel == null) {
            open();
        }
    }

    /** Closes the channel and keeps it closed. */
    public void disconnect() {
        synchronized (this) {
            wanted = false;
        }
        // drop() closes outside the lock, so the channel's callbacks, which take the same lock,
        // are not held up.
        drop();
    }

    /** Drops the current connection; a new one is opened if the channel is wanted. */
    public void reconnect() {
        drop();
        synchronized (this) {
            // channel == null: connect() may already have opened a new channel between drop() and
            // here.
            if (wanted && channel == null) {
                open();
            }
        }
    }

    public synchronized boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    /** The identity of the app instance this channel speaks for. */
    public Identity2 getIdentity() {
        return appConfig == null || appConfig.getInstanceName() == null ? Identity2.getDefault()
                : new Identity2(appConfig.getInstanceName());
    }

    public void send(JSONObject msg) {
        String text = msg.toString();
        Channel current;
        synchronized (this) {
            current = channel;
            if (current == null || !current.isOpen()) {
                // While there is no open connection the text is buffered; it is sent once onOpen
                // runs.
                if (pending.size() == MAX_PENDING) {
                    pending.removeFirst();
                }
                pending.addLast(text);
                return;
            }
        }
        // Sent outside the lock; a connection closing meanwhile does not put the text back into
        // the buffer.
        current.send(text);
    }

    // Starts a connection to the configured address (with the lock held).
    private void open() {
        String address = appConfig == null ? null : appConfig.getServerUrl();
        // With no address the channel stays null, so a later connect() or reconnect() tries again.
        if (address == null) {
            ApptimizeLog.debugNoTrace(TAG, "No live session address");
            return;
        }
        URI uri;
        try {
            uri = new URI(address.replaceFirst("^(?i)http", "ws"));
        } catch (URISyntaxException e) {
            ApptimizeLog.warningNoTrace(TAG, "Bad live session address: " + address);
            return;
        }
        String scheme = uri.getScheme();
        // Any other scheme, or none (a relative address gives a null scheme), is rejected.
        if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) {
            ApptimizeLog.warningNoTrace(TAG, "Unsupported live session address: " + address);
            return;
        }
        channel = new Channel(uri);
        // A daemon thread, so the connection does not keep the process from exiting.
        channel.setDaemon(true);
        // Returns at once; the connection opens on the client's own thread and reports through the
        // callbacks below.
        channel.connect();
    }

    // Closes the current connection, if any, without asking for another.
    private void drop() {
        Channel current;
        synchronized (this) {
            current = channel;
            // Cleared before closing, so the closing connection's onClose sees it is no longer the
            // channel and schedules no retry.
            channel = null;
        }
        if (current != null) {
            current.close();
        }
    }

    private JSONObject openMessage() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("bundleId", bundleId);
            if (appConfig != null) {
                msg.put("appKey", appConfig.getAppKey());
                msg.put("instance", appConfig.getInstanceName());
            }
        } catch (JSONException e) {
            // The message built so far is still returned and sent.
            ApptimizeLog.errorThrowable(TAG, "Cannot build the opening message", e);
        }
        return msg;
    }

    /** One connection; when it closes while it is still the channel's, the next one is opened later. */
    private class Channel extends WebSocketClient {
        Channel(URI uri) {
            // No extra handshake headers; an attempt gives up after 15 s.
            super(uri, new Draft_6455(), null, CONNECT_TIMEOUT_MS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            List<String> texts;
            boolean current;
            synchronized (EventQueue2.this) {
                current = channel == this;
                retryDelay = MIN_RETRY_MS;
            }
            if (!current) {
                // dropped while it was connecting (close() does nothing before the socket is up): end it now
                close();
                return;
            }
            // Order matters: the opening message goes out first, then onOpen, then the buffered
            // texts, so the server learns who is connecting before anything else.
            callback.onOpenMessage(openMessage());
            callback.onOpen();
            synchronized (EventQueue2.this) {
                // Copied under the lock and sent outside it; if the connection closes mid-loop,
                // send() buffers the remaining texts again.
                texts = new ArrayList<String>(pending);
                pending.clear();
            }
            for (String text : texts) {
                send(text);
            }
        }

        @Override
        public void onMessage(String text) {
            JSONObject msg;
            try {
                msg = new JSONObject(text);
            } catch (JSONException e) {
                ApptimizeLog.warningNoTrace(TAG, "Ignored a live session message that is not a JSON object");
                return;
            }
            callback.onMessage(msg);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            ApptimizeLog.debugNoTrace(TAG, "Live session connection ended: " + code + " " + reason);
            // An attempt that never connected is not reported as a close.
            if (code != CloseFrame.NEVER_CONNECTED) {
                callback.onClose();
            }
            final long delay;
            synchronized (EventQueue2.this) {
                // A dropped or replaced connection, or a disconnected channel, schedules no retry.
                if (!wanted || channel != this) {
                    return;
                }
                delay = retryDelay;
                retryDelay = Math.min(retryDelay * 2, MAX_RETRY_MS);
            }
            ExecutorHolder.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (EventQueue2.this) {
                        // Checked again after the delay: a disconnect() or reconnect() in the
                        // meantime cancels this retry.
                        if (wanted && channel == Channel.this) {
                            open();
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onError(Exception e) {
            // Only logged: retries are scheduled from onClose alone.
            ApptimizeLog.debugNoTrace(TAG, "Live session connection failed: " + e);
        }
    }
}
