package com.apptimize;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live dashboard session, against a WebSocket server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {

    /** Accepts WebSocket connections one after another and notes the text messages the client sends. */
    private static final class Server {
        final ServerSocket socket;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final AtomicInteger connections = new AtomicInteger();
        /**
         * Volatile because the server thread sets it and the test thread writes through it in
         * send.
         */
        volatile OutputStream out;

        Server() throws IOException {
            // Port 0 picks a free port, with a backlog of 5, on loopback only.
            socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread thread = new Thread(this::serve, "TestLiveServer");
            // As a daemon thread, the blocked accept loop does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url() {
            return "ws://127.0.0.1:" + socket.getLocalPort() + "/live";
        }

        private void serve() {
            try {
                // Connections are served one after another, so a dropped client can connect again
                // and be counted.
                while (true) {
                    Socket client = socket.accept();
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    String key = null;
                    // The request headers end at the first empty line.
                    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                        if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                            // 18 is the length of "sec-websocket-key:".
                            key = line.substring(18).trim();
                        }
                    }
                    // The accept value is the Base64 SHA-1 of the key plus the WebSocket
                    // handshake's fixed GUID. The client checks it.
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(UTF_8)));
                    out = client.getOutputStream();
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(UTF_8));
                    // Counted only after the handshake has been sent.
                    connections.incrementAndGet();
                    try {
                        readFrames(in);
                    } catch (IOException e) {
                        // the client dropped this connection: wait for the next one
                    }
                }
            } catch (Exception e) {
                // the server was closed
            }
        }

        private static String readLine(DataInputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            // Reads up to LF and drops CR. At end of stream readUnsignedByte throws, which ends
            // serve.
            for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        // Client frames are masked; only single-frame text messages are noted.
        private void readFrames(DataInputStream in) throws IOException {
            while (true) {
                int b0 = in.readUnsignedByte();
                // The low 7 bits give the length. The top bit is the mask flag, which client
                // frames always set.
                long length = in.readUnsignedByte() & 0x7f;
                // 126 means a 16-bit length follows, and 127 means a 64-bit length.
                length = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
                byte[] mask = new byte[4];
                in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    // Unmasking XORs each byte with the mask byte at i mod 4.
                    payload[i] ^= mask[i % 4];
                }
                // Opcode 1 is text. Other frames are read and dropped.
                if ((b0 & 0x0f) == 1) {
                    received.add(new String(payload, UTF_8));
                }
            }
        }

        /** Sends a short (under 126 bytes) text message to the connected client. */
        void send(String text) throws IOException {
            byte[] payload = text.getBytes(UTF_8);
            // 0x81 is FIN plus the text opcode. The unmasked one-byte length is only valid below
            // 126.
            out.write(new byte[] {(byte) 0x81, (byte) payload.length});
            out.write(payload);
            out.flush();
        }

        JSONObject next() throws Exception {
            // If nothing arrives within 5 seconds, the assertion fails.
            String text = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no message from the client", text);
            return new JSONObject(text);
        }

        /** The next message that the test looks for (the library's own diagnostics events may come in between). */
        JSONObject next(Predicate<JSONObject> wanted) throws Exception {
            JSONObject msg = next();
            // Messages that do not match are skipped, not failed.
            while (!wanted.test(msg)) {
                msg = next();
            }
            return msg;
        }
    }

    private Server server;

    @Before
    public void setUp() throws IOException {
        server = new Server();
    }

    @After
    public void tearDown() throws IOException {
        // The pairing property is cleared so later setups do not pair.
        System.clearProperty(PropertiesUtil.FORCE_PAIRING);
        server.socket.close();
    }

    @Test
    public void pairedSetupConnectsAndFollowsTheDashboardMessages() throws Exception {
        // Forces pairing, so this setup opens the live session to the test server.
        System.setProperty(PropertiesUtil.FORCE_PAIRING, "true");
        AppInstance runtime = Setups.start(new ApptimizeOptions().setServerUrl(server.url()));
        final AtomicInteger refreshed = new AtomicInteger();
        runtime.getHolder().addCallback(new Holder.ContainerCallback() {
            @Override
            public void onInit() {
                refreshed.incrementAndGet();
            }

            @Override
            public void onException(Exception e) {
            }
        });

        // the opening message names the app; the reporter's envelope holds it under its blank key
        JSONObject open = server.next().getJSONObject("");
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), open.getString("bundleId"));
        assertEquals("test-app-key", open.getString("appKey"));
        // then the app's variables, under the blank key
        server.next(msg -> msg.optJSONArray("") != null);
        // an event reported to the session container while the session is ready: one message, its name and key
        // under the blank key before its attributes
        runtime.getSdkContext().getEventReporter().recordEvent(EventType.EMPTY_BODY, Collections.<String, Object>singletonMap("price", 5));
        server.next(msg -> msg.optJSONObject("") != null && msg.optJSONObject("").optJSONObject("") != null
                && msg.optJSONObject("").optJSONObject("").optInt("price") == 5);

        // the type is read under the blank key; a blank type is the first (blank) case: the session is refreshed
        server.send("{\"\":\"\"}");
        // The blank type's case reports through the holder's onInit.
        Setups.until(() -> refreshed.get() == 1);
        // any other type matches no case: the connection is dropped and opened again
        server.send("{\"\":\"hello\"}");
        // The drop is seen as a second accepted connection.
        Setups.until(() -> server.connections.get() == 2);
    }

    /** The variables go out when the connection opens; what was sent before it waits for it. */
    @Test
    public void reporterSendsVariablesOnOpenAndHoldsKeysUntilTheConnection() throws Exception {
        AppInstance runtime = Setups.start();
        Apptimize.setUserAttribute("level", 3);
        ApptimizeVar.createString("greeting", "hi");
        ApptimizeSessionReporter reporter = new ApptimizeSessionReporter("test-app-key", runtime.getClientId(), "app",
                "com.example", new AppConfig(server.url(), "test-app-key", "tablet"), runtime.getHolder(),
                runtime.getSdkContext(), false, true, false);
        try {
            reporter.sendKeys();
            // Unpausing lets the queued messages go out over the now open connection.
            reporter.setPaused(false);
            // The first message carries the instance name given to AppConfig.
            assertEquals("tablet", server.next().getJSONObject("").getString("instance"));

            JSONArray variables = server.next().getJSONArray("");
            JSONObject greeting = null;
            for (int i = 0; i < variables.length(); i++) {
                if ("greeting".equals(variables.getJSONObject(i).getString("k"))) {
                    greeting = variables.getJSONObject(i);
                }
            }
            assertNotNull(greeting);
            assertEquals("string", greeting.getString("s"));
            assertEquals("hi", greeting.getString("v"));
            // The user attribute key sent before the connection arrives only after the variables.
            assertEquals("level", server.next().getJSONArray("").getString(0));
        } finally {
            // Closing in finally means a failed assertion does not leave the reporter connected.
            reporter.close();
        }
    }
}
