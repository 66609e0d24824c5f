package com.apptimize;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live-session channel to the dashboard server: a WebSocket (RFC 6455) connection to the address of
 * the {@link AppConfig}, carrying one JSON object per text message. {@link #connect()} keeps it open (it
 * reconnects with a growing delay when the connection drops) until {@link #disconnect()}; messages sent
 * while it is not open wait (the last {@value #MAX_PENDING}) and go out when it opens.
 */
public class EventQueue2 {
    static final String TAG = EventQueue2.class.getSimpleName();
    static final int MAX_PENDING = 100;
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final long MIN_RETRY_MS = 1000L;
    static final long MAX_RETRY_MS = 60000L;
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Charset UTF8 = Charset.forName("UTF-8");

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
    private final SdkContext context;
    private final Deque<String> pending = new ArrayDeque<String>();
    private final SecureRandom random = new SecureRandom();
    private final Object writeLock = new Object();

    private boolean wanted;
    private Thread worker;
    private Socket socket;
    private OutputStream out;
    private boolean open;

    public EventQueue2(String bundleId, AppConfig appConfig, QueueCallback callback, SdkContext context) {
        this.bundleId = bundleId;
        this.appConfig = appConfig;
        this.callback = callback;
        this.context = context;
    }

    /** Opens the channel (if it is not open or opening) and keeps it open. */
    public synchronized void connect() {
        wanted = true;
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "ApptimizeLiveSession");
        worker.setDaemon(true);
        worker.start();
    }

    /** Closes the channel and keeps it closed. */
    public void disconnect() {
        Thread current;
        synchronized (this) {
            wanted = false;
            current = worker;
        }
        closeSocket();
        if (current != null) {
            current.interrupt();
        }
    }

    /** Drops the current connection; a new one is opened if the channel is wanted. */
    public void reconnect() {
        closeSocket();
        synchronized (this) {
            if (wanted && (worker == null || !worker.isAlive())) {
                connect();
            }
        }
    }

    public synchronized boolean isConnected() {
        return open;
    }

    /** The identity of the app instance this channel speaks for. */
    public Identity2 getIdentity() {
        return appConfig == null || appConfig.getInstanceName() == null ? Identity2.getDefault()
                : new Identity2(appConfig.getInstanceName());
    }

    public void send(JSONObject msg) {
        String text = msg.toString();
        synchronized (this) {
            if (!open) {
                if (pending.size() == MAX_PENDING) {
                    pending.removeFirst();
                }
                pending.addLast(text);
                return;
            }
        }
        try {
            writeFrame(0x1, text.getBytes(UTF8));
        } catch (IOException e) {
            ApptimizeLog.warningNoTrace(TAG, "Sending failed: " + e);
            synchronized (this) {
                pending.addLast(text);
            }
            closeSocket();
        }
    }

    private void runConnection() {
        long delay = MIN_RETRY_MS;
        while (isWanted()) {
            boolean wasOpen = false;
            try {
                open();
                wasOpen = true;
                delay = MIN_RETRY_MS;
                callback.onOpen();
                callback.onOpenMessage(openMessage());
                sendPending();
                readLoop();
            } catch (IOException e) {
                if (isWanted()) {
                    ApptimizeLog.debugNoTrace(TAG, "Live session connection ended: " + e);
                }
            } catch (RuntimeException e) {
                ApptimizeLog.errorTaggedThrowable(TAG, "Live session connection failed", e);
            } finally {
                closeSocket();
                if (wasOpen) {
                    callback.onClose();
                }
            }
            if (!isWanted()) {
                break;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // woken by disconnect() or reconnect(): the loop test decides
            }
            delay = Math.min(delay * 2, MAX_RETRY_MS);
        }
        synchronized (this) {
            if (worker == Thread.currentThread()) {
                worker = null;
            }
        }
    }

    private synchronized boolean isWanted() {
        return wanted;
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
            ApptimizeLog.errorThrowable(TAG, "Cannot build the opening message", e);
        }
        return msg;
    }

    private void sendPending() throws IOException {
        List<String> texts;
        synchronized (this) {
            texts = new ArrayList<String>(pending);
            pending.clear();
        }
        for (String text : texts) {
            writeFrame(0x1, text.getBytes(UTF8));
        }
    }

    // Opens the socket and makes the WebSocket handshake.
    private void open() throws IOException {
        if (appConfig == null || appConfig.getServerUrl() == null) {
            throw new IOException("No live session address");
        }
        URI uri;
        try {
            uri = new URI(appConfig.getServerUrl());
        } catch (URISyntaxException e) {
            throw new IOException("Bad live session address: " + appConfig.getServerUrl());
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        boolean secure = scheme.equals("wss") || scheme.equals("https");
        if (!secure && !scheme.equals("ws") && !scheme.equals("http")) {
            throw new IOException("Unsupported live session address: " + uri);
        }
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }

        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        if (secure) {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new IOException("The live session server is not " + host);
            }
            s = ssl;
        }
        synchronized (this) {
            socket = s;
            out = s.getOutputStream();
        }

        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        String hostHeader = (uri.getPort() == -1) ? host : host + ":" + port;
        String request = "GET " + path + " HTTP/1.1\r\n"
                + "Host: " + hostHeader + "\r\n"
                + "Upgrade: websocket\r\n"
                + "Connection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + key + "\r\n"
                + "Sec-WebSocket-Version: 13\r\n\r\n";
        synchronized (writeLock) {
            OutputStream stream = s.getOutputStream();
            stream.write(request.getBytes(UTF8));
            stream.flush();
        }

        InputStream in = s.getInputStream();
        String status = readLine(in);
        if (status == null || !status.matches("HTTP/1\\.[01] 101.*")) {
            throw new IOException("Live session handshake refused: " + status);
        }
        String accept = null;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        if (accept == null || !accept.equals(expectedAccept(key))) {
            throw new IOException("Live session handshake not accepted");
        }
        synchronized (this) {
            open = true;
        }
    }

    private static String expectedAccept(String key) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(UTF8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-1 missing");
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    // Reads frames until the connection closes.
    private void readLoop() throws IOException {
        InputStream in;
        synchronized (this) {
            if (socket == null) {
                return;
            }
            in = socket.getInputStream();
        }
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = -1;
        while (true) {
            int b0 = readByte(in);
            int b1 = readByte(in);
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0f;
            boolean masked = (b1 & 0x80) != 0;
            long length = b1 & 0x7f;
            if (length == 126) {
                length = (readByte(in) << 8) | readByte(in);
            } else if (length == 127) {
                length = 0;
                for (int i = 0; i < 8; i++) {
                    length = (length << 8) | readByte(in);
                }
            }
            if (length > 16 * 1024 * 1024) {
                throw new IOException("Live session message too large: " + length);
            }
            byte[] mask = null;
            if (masked) {
                mask = new byte[4];
                readFully(in, mask);
            }
            byte[] payload = new byte[(int) length];
            readFully(in, payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            switch (opcode) {
                case 0x0: // continuation
                case 0x1: // text
                case 0x2: // binary
                    if (opcode != 0x0) {
                        message.reset();
                        messageOpcode = opcode;
                    }
                    message.write(payload, 0, payload.length);
                    if (fin) {
                        if (messageOpcode == 0x1) {
                            deliver(new String(message.toByteArray(), UTF8));
                        }
                        message.reset();
                        messageOpcode = -1;
                    }
                    break;
                case 0x8: // close
                    try {
                        writeFrame(0x8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]);
                    } catch (IOException e) {
                        // the connection is going away anyway
                    }
                    return;
                case 0x9: // ping
                    writeFrame(0xA, payload);
                    break;
                default: // pong and others
                    break;
            }
        }
    }

    private void deliver(String text) {
        JSONObject msg;
        try {
            msg = new JSONObject(text);
        } catch (JSONException e) {
            ApptimizeLog.warningNoTrace(TAG, "Ignored a live session message that is not a JSON object");
            return;
        }
        callback.onMessage(msg);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("Live session connection closed");
        }
        return b;
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            int n = in.read(buffer, off, buffer.length - off);
            if (n == -1) {
                throw new EOFException("Live session connection closed");
            }
            off += n;
        }
    }

    // Writes one final, masked frame (clients always mask).
    private void writeFrame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length <= 0xffff) {
            frame.write(0x80 | 126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 0xff);
        } else {
            frame.write(0x80 | 127);
            long len = payload.length;
            for (int i = 7; i >= 0; i--) {
                frame.write((int) (len >>> (8 * i)) & 0xff);
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        OutputStream stream;
        synchronized (this) {
            stream = out;
        }
        if (stream == null) {
            throw new IOException("Live session not connected");
        }
        synchronized (writeLock) {
            stream.write(frame.toByteArray());
            stream.flush();
        }
    }

    private void closeSocket() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
            open = false;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
