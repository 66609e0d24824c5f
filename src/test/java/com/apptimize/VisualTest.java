package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Visual experiments applied by the setup's view-tree store to the views of a real activity. */
@RunWith(RobolectricTestRunner.class)
public class VisualTest {
    private AppInstance app;
    private EventStore2 store;
    private ActivityTest.Screen screen;

    @Before
    public void setUp() throws Exception {
        app = Setups.start();
        store = ActivityTest.store();
        screen = Robolectric.buildActivity(ActivityTest.Screen.class).setup().get();
        // The configuration's path comes from this tracker, so the test waits until the text view
        // has one.
        Setups.until(() -> store.bridge.getTracker(screen.text) != null);
    }

    /** A configuration whose records set these elements (JSON objects) on the view at the given path. */
    static JSONObject config(List<Item> path, Object... elements) throws Exception {
        JSONObject record = new JSONObject().put("path", Item.pathToJson(path)).put("elements", new JSONArray(elements));
        return new JSONObject().put("version", 1).put("records", new JSONArray().put(record));
    }

    /** Hands the configuration to the setup's engine as a fetched one; the result forwarder applies its records. */
    static void evaluate(AppInstance app, JSONObject config) throws Exception {
        ConfigFetcher fetcher = ReflectionHelpers.getField(app.getSdkContext().getPollingTimer(), "task");
        // STORE with a tree built from the JSON is treated as a fetched configuration.
        fetcher.evaluate(RequestType.STORE, ExperimentTree.fromJson(config, app.getSdkContext()));
    }

    @After
    public void tearDown() {
        // The debug flag and log monitor are static; they are reset so they do not carry into
        // later tests.
        DebugFlags.debugLogging = false;
        ApptimizeLog.setLogMonitor(null, false);
    }

    private JSONObject alpha(Object value) throws Exception {
        return new JSONObject().put("type", "alpha").put("value", value);
    }

    /**
     * A fetched visual change reaches the text view through its registered binding; the expected value is put
     * back after the app changes it: on the next layout pass, or when its setter is called.
     */
    @Test
    public void valueStaysAppliedAfterTheAppChangesIt() throws Exception {
        final Thread self = Thread.currentThread();
        final AtomicInteger errors = new AtomicInteger();
        DebugFlags.debugLogging = true;
        // Under Robolectric the main looper runs on the test thread, so this counts errors from
        // main-thread tasks. Errors logged on other threads are not counted.
        ApptimizeLog.setLogMonitor((level, tag, message, throwable) -> {
            if (level == ApptimizeOptions.LogLevel.ERROR && Thread.currentThread() == self) {
                errors.incrementAndGet();
            }
        }, false);
        // The rotation element has no value at all.
        evaluate(app, config(store.bridge.getTracker(screen.text).getPath(), alpha(0.5),
                new JSONObject().put("type", "visibility").put("value", "gone"), new JSONObject().put("type", "rotation")));
        // 0.5 is exact as a float, so == is a reliable check.
        Setups.until(() -> screen.text.getAlpha() == 0.5f);
        // values that do not fit their binding's model type (a number), or none at all, are not written; no task fails
        assertEquals(View.VISIBLE, screen.text.getVisibility());
        assertEquals(0f, screen.text.getRotation(), 0f);
        assertEquals(0, errors.get());

        screen.text.setAlpha(1f);
        // Only the layout pass triggers the rewrite here; the test waits for it below.
        screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        Setups.until(() -> screen.text.getAlpha() == 0.5f);

        // what the setter's hook calls (the HookManager stand-in installs none): the value is written back at once
        ViewPropertyBinding<?, ?, ?> binding = store.bridge.getPropertyRegistry().find(screen.text, "alpha");
        screen.text.setAlpha(0.25f);
        store.bridge.onSetterCalled(screen.text, binding, View.class.getMethod("setAlpha", float.class));
        assertEquals(0.5f, screen.text.getAlpha(), 0f);
    }

    /**
     * Blank keys: the view-tree JSON reads each property under the blank name key, which the property JSON
     * lacks, so every tree describes as {}; the WYSIWYG payload's records are read under the blank key, so a
     * payload applies nothing (its page identifier is the blank key's empty value).
     */
    @Test
    public void blankKeysEmptyTheViewTreeAndStopTheWysiwygPayload() throws Exception {
        final JSONArray[] views = new JSONArray[1];
        // collectViewsJson only works inside the guard; the result leaves the anonymous class
        // through an array.
        store.dispatcher.runWithThreadGuard(new CallCounter() {
            @Override
            public void run() {
                views[0] = store.collectViewsJson(screen);
            }
        });
        // One view entry with no keys at all.
        assertEquals(1, views[0].length());
        assertEquals(0, views[0].getJSONObject(0).length());

        JSONObject payload = config(store.bridge.getTracker(screen.text).getPath(), alpha(0.5));
        // This identifier is not taken; the tracker keeps "".
        payload.put("identifier", "page-1");
        store.getCallbacks().onPayloadReceived(payload);
        // Lets posted work finish, so an applied change would show before the asserts.
        Setups.idle();
        assertEquals("", ReflectionHelpers.getField(store.pageTracker, "identifier"));
        // Alpha is still 1f, the view's starting value.
        assertEquals(1f, screen.text.getAlpha(), 0f);

        // outside the dispatcher's guard the tree may not be read
        try {
            store.collectViewsJson(screen);
            fail();
        } catch (IllegalStateException expected) {
            // The refused call leaves no node keys behind.
            assertTrue(store.getNodeKeys().isEmpty());
        }
    }
}
