package com.apptimize;

import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The bridge between the view-tree store and the view trackers: it hands the trackers their collaborators
 * (property registry, dispatcher, value submitter), creates the tracker of each view, and routes the calls
 * of hooked property setters to the tracker of the view they were made on, which applies its expected
 * value again. It also holds the dialog/popup hooks and the engagement lookup of the store.
 * The static flag is read by guard lines (always false).
 */
public class EventSink {
    public static boolean enabled;

    private final PropertyRegistry propertyRegistry;
    private final ActivityDispatcher dispatcher;
    private final ValueSubmitter valueSubmitter;
    private final DismissTracker hooks;
    private final EngagementSync engagementSync;
    /**
     * WeakHashMap is not thread-safe, so every access takes the lock of this map.
     */
    private final Map<View, ViewTracker> trackers = new WeakHashMap<View, ViewTracker>();

    // the store's call (EventStore2) passes its class loader and SDK context too; the bridge needs neither
    public EventSink(ClassLoader classLoader, PropertyRegistry propertyRegistry, ActivityDispatcher dispatcher, ValueSubmitter valueSubmitter, SdkContext sdkContext) {
        this.propertyRegistry = propertyRegistry;
        this.dispatcher = dispatcher;
        this.valueSubmitter = valueSubmitter;
        this.hooks = new DismissTracker();
        this.engagementSync = new EngagementSync();
    }

    public PropertyRegistry getPropertyRegistry() {
        return propertyRegistry;
    }

    public ActivityDispatcher getDispatcher() {
        return dispatcher;
    }

    public ValueSubmitter getValueSubmitter() {
        return valueSubmitter;
    }

    /** The hooks of the app's dialogs and popup windows. */
    public DismissTracker getHooks() {
        return hooks;
    }

    public EngagementSync getEngagementSync() {
        return engagementSync;
    }

    /** Whether the view gets a tracker (a view stub is only a placeholder for a later view). */
    public boolean canTrack(View view) {
        // A null view gets no tracker either.
        return view != null && !(view instanceof ViewStub);
    }

    /**
     * The tracker of a view under the given node, at that index among its siblings. A view keeps its
     * tracker until it is released (its tree went away): an existing one is moved under the node and looks
     * for new child views; a new one builds the trackers of the views below it. Either way the config that
     * applies at its path is applied.
     */
    public BindingTarget createTracker(View view, TreeSource parent, int index) {
        ViewTracker tracker = getTracker(view);
        // A frozen tracker is treated like a missing one and replaced by a new tracker.
        if (tracker != null && !tracker.frozen) {
            tracker.bind(parent, index);
            tracker.clear();
            return tracker;
        }
        // An adapter view gets a tracker that indexes its children by adapter position.
        if (view instanceof AdapterView) {
            tracker = new AdapterViewTracker((AdapterView) view, parent, index, this);
        } else {
            tracker = new ViewTracker(view, parent, index, this);
        }
        synchronized (trackers) {
            trackers.put(view, tracker);
        }
        // Registered before reset(), so lookups made while reset() builds the trackers below
        // already find this one.
        tracker.reset();
        return tracker;
    }

    /** The tracker of an adapter view's child, indexed by its adapter position. */
    public BindingTarget createAdapterChildTracker(View view, AdapterViewTracker parent, int position) {
        // The adapter position is used as the sibling index.
        return createTracker(view, parent, position);
    }

    /** The current tracker of the view, or null. */
    public ViewTracker getTracker(View view) {
        synchronized (trackers) {
            return trackers.get(view);
        }
    }

    /**
     * A hooked setter of the binding was called on {@code target}: the view's tracker applies its
     * expected value again (see HookCallback).
     */
    public void onSetterCalled(Object target, ViewPropertyBinding<?, ?, ?> binding, Method method) {
        // Calls on anything other than a view, including null, are ignored.
        if (!(target instanceof View)) {
            return;
        }
        BindingTarget tracker = getTracker((View) target);
        // A view that has no tracker keeps whatever the setter set.
        if (tracker != null) {
            tracker.bindMethod(binding, method);
        }
    }
}
