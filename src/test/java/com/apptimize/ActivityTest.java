package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Activity tracking as the setup joins it (the store follows the application's activity lifecycle). */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    /** An app screen whose content is one text view. */
    public static class Screen extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            text = new TextView(this);
            setContentView(text);
        }
    }

    public static class OtherScreen extends Screen {
    }

    @ApptimizeExplicitlyEnabled
    public static class MarkedScreen extends Screen {
    }

    /** Records the activity each run was given, and the thread it ran on. */
    static class Probe extends ActivityAction {
        /**
         * Written on the UI thread and read by the test thread, hence the thread-safe list and the
         * volatile field.
         */
        final List<Activity> seen = new CopyOnWriteArrayList<Activity>();
        volatile Thread thread;

        @Override
        public void onActivity(Activity activity) {
            seen.add(activity);
            thread = Thread.currentThread();
        }
    }

    /** The view-tree store of the setup: the listener it registered for the application's activity lifecycle. */
    static EventStore2 store() {
        // The setup registers itself on the application; the notifier is found by scanning its
        // lifecycle callbacks, and the last match wins.
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        LifecycleNotifier notifier = null;
        for (Object callback : callbacks) {
            notifier = callback instanceof LifecycleNotifier ? (LifecycleNotifier) callback : notifier;
        }
        List<?> listeners = ReflectionHelpers.getField(notifier, "activityListeners");
        // The first activity listener holds the store the setup built.
        return ((ActivityListener) listeners.get(0)).store;
    }

    /** The class name an item selects (the class entry of its JSON). */
    private static String className(Item item) {
        try {
            return item.toJson().getString(ClassSelector.KEY_CLASS);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private EventStore2 store;

    @Before
    public void setUp() {
        Setups.start();
        store = store();
    }

    /** Work dispatched from another thread runs on the resumed activity's UI thread; its tree is attached. */
    @Test
    public void workRunsOnTheResumedActivitysUiThread() throws Exception {
        final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        final Probe probe = new Probe();
        // Dispatch from a thread other than the UI thread must not run the action inline.
        Thread worker = new Thread(() -> store.dispatcher.dispatch(probe));
        worker.start();
        worker.join();
        // The worker has finished and the action has not run, so it was posted rather than run on
        // the dispatching thread.
        assertTrue(probe.seen.isEmpty());
        // Waits for the main looper to run the posted action.
        Setups.until(() -> !probe.seen.isEmpty());
        assertEquals(Collections.singletonList(screen), probe.seen);
        assertSame(Looper.getMainLooper().getThread(), probe.thread);
        // the attach task built the activity's tree
        Setups.until(() -> store.bridge.getTracker(screen.text) != null);

        // under the dispatcher's guard on the UI thread an action runs at once, on the current activity
        final Probe inline = new Probe();
        store.dispatcher.runWithThreadGuard(new CallCounter() {
            @Override
            public void run() {
                store.dispatcher.dispatch(inline);
                assertEquals(Collections.singletonList(screen), inline.seen);
            }
        });
        // Still once after the guard ends, so the inline run was not queued again as well.
        assertEquals(1, inline.seen.size());
    }

    /** With explicit enabling required, only the activities marked for it get a tracked view tree. */
    @Test
    public void explicitEnablingTracksOnlyMarkedActivities() throws Exception {
        // Restarts the setup with new options, so the store has to be looked up again.
        Setups.start(new ApptimizeOptions().setExplicitEnablingRequired(true));
        store = store();
        final MarkedScreen marked = Robolectric.buildActivity(MarkedScreen.class).setup().get();
        Setups.until(() -> store.bridge.getTracker(marked.text) != null);
        Screen plain = Robolectric.buildActivity(Screen.class).setup().get();
        // Idles first, so any attach task for the plain screen has had its chance to run before
        // its absence is checked.
        Setups.idle();
        assertEquals(null, store.bridge.getTracker(plain.text));
    }

    /** Work queued while no activity is resumed waits, then runs on the activity that resumes next. */
    @Test
    public void workQueuedWhilePausedRunsOnTheNextResumedActivity() {
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        // With the only activity paused, dispatched work has to wait.
        first.pause();
        Probe probe = new Probe();
        store.dispatcher.dispatch(probe);
        Setups.idle();
        assertTrue(probe.seen.isEmpty());
        first.resume();
        Setups.idle();
        assertEquals(Collections.<Activity>singletonList(first.get()), probe.seen);

        first.pause();
        Probe next = new Probe();
        store.dispatcher.dispatch(next);
        // A different activity resumes this time: queued work goes to whichever activity resumes
        // next, not the one that paused.
        ActivityController<OtherScreen> second = Robolectric.buildActivity(OtherScreen.class).setup();
        Setups.idle();
        assertEquals(Collections.<Activity>singletonList(second.get()), next.seen);
    }

    /**
     * A dialog shown over the activity (what the dialog hook's listener reports; the HookManager stand-in never
     * hooks) gets a tree under the activity's path; its dismissal drops it.
     */
    @Test
    public void dialogTreeIsTrackedUnderItsActivityUntilDismissed() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Dialog dialog = new Dialog(screen);
        TextView text = new TextView(screen);
        dialog.setContentView(text);
        dialog.show();
        Setups.idle();
        ObjectWrapper popup = new ObjectWrapper(dialog);
        // Calls the listener directly, since the dialog hook itself never fires here.
        DismissListener hooks = new HookListener(store);
        hooks.onPopupShown(popup, dialog.getWindow().getDecorView());
        Setups.idle();
        BindingTarget tracker = store.bridge.getTracker(text);
        assertNotNull(tracker);
        // The first two path items are the roots given by the activity and then by the dialog.
        List<Item> root = tracker.getPath().subList(0, 2);
        assertEquals(Screen.class.getName(), className(root.get(0)));
        assertEquals(Dialog.class.getName(), className(root.get(1)));
        assertEquals(Collections.<Object>singletonList(dialog), store.getNodeKeys());

        hooks.onDismiss(popup);
        // The dismissal removes the node asynchronously, so the test waits for the keys to empty.
        Setups.until(() -> store.getNodeKeys().isEmpty());
    }
}
