package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Fetching the configuration (ApiClient). The HTTP method of every request is a blank table entry:
 * HttpURLConnection rejects it (ProtocolException) before connecting, so each request ends in the failure
 * callback and never reaches the server; the 200 and 304 branches are not reached.
 */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    /**
     * Requests carry this as their last-modified value, and the failed request's header is checked
     * against it.
     */
    static final String LAST_MODIFIED = "Wed, 21 Oct 2015 07:28:00 GMT";

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counts every request that reaches the server. The tests expect it to stay 0 because
            // every request fails before connecting.
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
            // The length 2 matches the two bytes of the "{}" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        // The trailing slash lets the app key and random number be appended directly, giving base
        // + "key" + digits.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/config/";
    }

    @After
    public void stop() {
        server.stop(0);
        // These are static, so they are reset here or the next test would inherit this test's
        // monitor and debug logging.
        ApptimizeLog.setLogMonitor(null, false);
        DebugFlags.debugLogging = false;
    }

    /** Records which callback a request ended in (connected = 200, notModified = 304, failed, skipped). */
    static final class Calls<T> implements ConnectionListener<T> {
        final List<String> calls = new ArrayList<String>();
        HttpURLConnection connection;
        String header;

        @Override
        public void onConnected(T result, HttpURLConnection c) {
            calls.add("connected");
        }

        @Override
        public void onFailure(HttpURLConnection c) {
            calls.add("failed");
            // The connection is kept so its URL and request properties can be checked after the
            // call.
            connection = c;
            // read here: the connection is disconnected once the callback returns
            header = c == null ? null : c.getRequestProperty("");
        }

        @Override
        public void onNotModified() {
            calls.add("notModified");
        }

        @Override
        public void onSkipped() {
            calls.add("skipped");
        }
    }

    static ApiClient client(AppInstance runtime, NetworkGate gate) {
        // The app key "key" is what the request URL carries, and the assertions match base +
        // "key".
        return new ApiClient(new Config(), new Random(), new Identity("device", "key"), "key", runtime.getSdkContext(), gate);
    }

    /**
     * The setup's ConfigFetcher requests the options' server URL + app key + a random number; nothing reaches the
     * server. Without a server URL nothing is requested.
     */
    @Test
    public void setupFetchesFromTheServerUrlOnly() throws Exception {
        // the request's debug line (blank parts and request name) ends with the URL
        final List<String> requested = new CopyOnWriteArrayList<String>();
        // With debug logging every line reaches the monitor, whatever its tag.
        DebugFlags.debugLogging = true;
        ApptimizeLog.setLogMonitor((level, tag, message, throwable) -> {
            // Only lines naming the app key are kept, since other lines under the same tag may
            // arrive.
            if (ApiClient.TAG.equals(tag) && message.contains("test-app-key")) {
                requested.add(message);
            }
        }, false);
        Setups.start(new ApptimizeOptions().setServerUrl(base));
        Setups.until(() -> !requested.isEmpty());
        // The trailing \d+ is the random number, so the URL must end right after it.
        assertTrue(requested.get(0).matches(".*" + Pattern.quote(base + "test-app-key") + "\\d+"));
        assertEquals(0, hits.get());

        AppInstance runtime = Setups.start();
        requested.clear();
        // The polling timer's task is read by reflection and run directly, so the test does not
        // wait for the timer.
        ConfigFetcher fetcher = ReflectionHelpers.getField(runtime.getSdkContext().getPollingTimer(), "task");
        fetcher.run();
        assertTrue(requested.isEmpty());
    }

    /** Failed requests: blank method, malformed URL; the last-modified value the request carries; fetchConnection/fetchArray. */
    @Test
    public void failedRequestsEndInTheFailureCallback() {
        AppInstance runtime = Setups.start();
        ApiClient api = client(runtime, new NetworkGate(RuntimeEnvironment.getApplication(), null, runtime.getSdkContext()));

        Calls<JSONObject> fetch = new Calls<JSONObject>();
        api.fetchObject(base, LAST_MODIFIED, fetch);
        assertEquals("[failed]", fetch.calls.toString());
        assertTrue(fetch.connection.getURL().toString().matches(Pattern.quote(base + "key") + "\\d+"));
        // all request headers have blank names, so the last one set, the last-modified value, is the one kept
        assertEquals(LAST_MODIFIED, fetch.header);
        // One property is left because blank names overwrite one another.
        assertEquals(1, fetch.connection.getRequestProperties().size());
        // the blank method was rejected: the connection kept its default
        assertEquals("GET", fetch.connection.getRequestMethod());

        Calls<JSONObject> malformed = new Calls<JSONObject>();
        // "no-scheme/" has no URL scheme, so the URL cannot be built and no connection is handed
        // to the callback.
        api.fetchObject("no-scheme/", null, malformed);
        assertEquals("[failed]", malformed.calls.toString());
        assertNull(malformed.connection);

        // fetchConnection hands no failed connection back
        assertNull(api.fetchConnection(base, LAST_MODIFIED, new RequestOptions()));

        // fetchArray formats its body into the path (String.format(path, body, random, lastModified)); it sends no body
        Calls<org.json.JSONArray> array = new Calls<org.json.JSONArray>();
        // "events" fills %s and the random number fills %d, giving base + "events/" + digits. The
        // trailing null is an unused format argument.
        api.fetchArray(base + "%s/%d", "events", null, array);
        assertEquals("[failed]", array.calls.toString());
        assertTrue(array.connection.getURL().toString().matches(Pattern.quote(base + "events/") + "\\d+"));
        // None of the three requests reached the server.
        assertEquals(0, hits.get());
    }

    /** Offline (NetworkGate switched on): every request is skipped without opening a connection. */
    @Test
    public void offlineRequestsAreSkipped() {
        AppInstance runtime = Setups.start();
        NetworkGate gate = new NetworkGate(RuntimeEnvironment.getApplication(), null, runtime.getSdkContext());
        // The call is expected to throw, and the switch is already on when it does.
        try {
            gate.setEnabled(true);
        } catch (NullPointerException blankBoundMethod) {
            // the switch is set before the throw (see NetworkGateTest)
        }
        ApiClient api = client(runtime, gate);

        Calls<JSONObject> fetch = new Calls<JSONObject>();
        api.fetchObject(base, LAST_MODIFIED, fetch);
        Calls<java.util.Set<String>> set = new Calls<java.util.Set<String>>();
        api.fetchStringSet(base, set);
        assertEquals("[skipped]", fetch.calls.toString());
        assertEquals("[skipped]", set.calls.toString());
        // Offline, fetchConnection also returns null without connecting.
        assertNull(api.fetchConnection(base, null, new RequestOptions()));
        assertEquals(0, hits.get());
    }
}
