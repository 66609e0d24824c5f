package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.StateListDrawable;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The setup's image loader fetches images over HTTP, keeps them on disk and applies them. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private AppInstance app;
    private EventStore2 store;
    private TextUtils2 images;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Only paths ending in .png are found. Anything else gets 404.
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // A length of -1 tells HttpServer there is no response body. For .png the length is
            // fixed to the PNG's byte count.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(PNG);
                }
            }
            exchange.close();
        });
        server.start();
        app = Setups.start();
        store = ActivityTest.store();
        images = store.imageLoader;
    }

    @After
    public void tearDown() {
        server.stop(0);
        // This is static, so it is cleared to keep the next test from inheriting this test's
        // connectivity check time.
        NetworkGate.lastCheckTime = null;
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /** The file of the image in the disk cache (the cache directory's name is blank: it is the app's files dir). */
    private File file(URI uri) {
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), BitmapDiskCache.getCacheDir(RuntimeEnvironment.getApplication()));
        return new File(BitmapDiskCache.getCacheDir(RuntimeEnvironment.getApplication()), uri.toString().replace('/', '_'));
    }

    private static JSONObject background(URI uri) throws Exception {
        return new JSONObject().put("type", "background").put("value", new JSONObject().put("uri", uri.toString()));
    }

    /** An image is fetched once, kept on disk, loaded from disk the next time, and set by a visual change. */
    @Test
    public void imageIsFetchedOnceThenLoadedFromDiskAndApplied() throws Exception {
        final URI uri = uri("/a.png");
        images.downloader.scheduleLoad(uri);
        // scheduleLoad returns before the image is loaded, so the test polls for the drawable
        // cache entry.
        Setups.until(() -> images.drawableCache.containsKey(uri));
        assertTrue(file(uri).exists());
        // Dropping the in-memory copy forces the next load to come from disk or the server.
        images.drawableCache.remove(uri);
        images.downloader.scheduleLoad(uri);
        Setups.until(() -> images.drawableCache.containsKey(uri));
        // One hit means the second load was read from the disk file.
        assertEquals(1, hits.get());

        final ActivityTest.Screen screen = Robolectric.buildActivity(ActivityTest.Screen.class).setup().get();
        Setups.until(() -> store.bridge.getTracker(screen.text) != null);
        VisualTest.evaluate(app, VisualTest.config(store.bridge.getTracker(screen.text).getPath(), background(uri)));
        // The test compares object identity: the background must be the cached drawable itself.
        Setups.until(() -> screen.text.getBackground() == images.drawableCache.get(uri));
    }

    /** A failed fetch leaves no image and no file; offline, nothing is requested. */
    @Test
    public void failedOrOfflineFetchLeavesNoImage() {
        URI missing = uri("/missing");
        images.downloader.loadImage(missing);
        // loadImage has already made its request when it returns, so the hit is counted by now.
        assertEquals(1, hits.get());
        assertFalse(images.drawableCache.containsKey(missing));
        assertFalse(file(missing).exists());

        // the switch is set, then setEnabled throws: its bound method's name is blank (see NetworkGateTest)
        NetworkGate gate = ReflectionHelpers.getField(images.downloader, "connectivity");
        assertThrows(NullPointerException.class, () -> gate.setEnabled(true));
        URI offline = uri("/offline.png");
        images.downloader.loadImage(offline);
        // The switch is turned back off, with the same expected throw, so later code in the
        // runtime is not left offline.
        assertThrows(NullPointerException.class, () -> gate.setEnabled(false));
        // The offline load made no request, so the hit count is unchanged.
        assertEquals(1, hits.get());
        assertFalse(images.drawableCache.containsKey(offline));
        assertFalse(file(offline).exists());
    }

    /**
     * Blank scheme names: a visual change naming an image not loaded yet never fetches it (the loader knows no
     * scheme), so the record's other values apply and the background stays. Blank state-list keys: a state-list
     * background reads back as JSON that does not write back (each state's drawable overwrites its state set).
     */
    @Test
    public void blankSchemeAndStateListKeys() throws Exception {
        final ActivityTest.Screen screen = Robolectric.buildActivity(ActivityTest.Screen.class).setup().get();
        Setups.until(() -> store.bridge.getTracker(screen.text) != null);
        VisualTest.evaluate(app, VisualTest.config(store.bridge.getTracker(screen.text).getPath(), background(uri("/b.png")),
                new JSONObject().put("type", "alpha").put("value", 0.5)));
        Setups.until(() -> screen.text.getAlpha() == 0.5f);
        assertNull(screen.text.getBackground());
        // No request was made for b.png.
        assertEquals(0, hits.get());

        final URI uri = uri("/c.png");
        images.downloader.scheduleLoad(uri);
        Setups.until(() -> images.drawableCache.containsKey(uri));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, images.drawableCache.get(uri));
        screen.text.setBackground(states);
        ViewPropertyBinding<?, ?, ?> binding = store.bridge.getPropertyRegistry().find(screen.text, "background");
        Object json = binding.read(screen.text);
        // org.json escapes '/' as "\/", so the expected string escapes the URI the same way.
        assertEquals("{\"\":[{\"\":{\"uri\":\"" + uri.toString().replace("/", "\\/") + "\"}}]}", json.toString());
        screen.text.setBackground(null);
        // Writing the read JSON back sets no drawable, so the background stays null.
        binding.write(screen.text, json);
        assertNull(screen.text.getBackground());
    }
}
