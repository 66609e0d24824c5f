/*
 * Keeps view nodes and trigger lists for activities, for wrapped objects and for plain objects,
 * building each lazily on first request and caching it in one of three view stores. The
 * constructor wires the collaborators: an event hub, a property registry filled with widget
 * bindings, a bridge that submits values and a page tracker. It then registers listeners on the
 * lifecycle notifier, session reporter, holder and, when hooks are active, the hook list. Most
 * lookups assert first that the dispatcher is running. New path settings arrive through
 * applyPaths, which stores them, re-applies them to every cached node and refreshes the page
 * tracker, while nodes built later pick up the current settings when created.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore2
{
    static final String logTag;
    final ActivityDispatcher dispatcher;
    /**
     * Cache of nodes and trigger lists keyed by activity; nodeViews and objectViews play the same
     * role for wrapped objects and plain objects. The constructor flag is true here and for
     * objectViews, false for nodeViews.
     */
    private final ViewStore<Activity> activityViews;
    ViewStore<ObjectWrapper> nodeViews;
    final ViewStore<Object> objectViews;
    private PropertyRegistry registry;
    final EventSink bridge;
    private final ValueSubmitter valueSubmitter;
    TextUtils2 imageLoader;
    final Holder sink;
    private EventHub eventHub;
    final PageTracker pageTracker;
    /**
     * Holds whether each object's activity was tracked when cacheVisibility last ran; weak keys
     * let an entry go once its object is unreachable.
     */
    final Map<Object, Boolean> visibilityCache;
    /**
     * Current path settings: they start empty, are replaced by applyPaths and are passed to every
     * node when it is built.
     */
    PathIndex settings;
    /**
     * Created on the first getCallbacks call and then reused.
     */
    private SessionEventForwarder lazyCallbacks;
    /**
     * When true, only explicitly enabled activities count as tracked; see isActivityTracked.
     */
    final boolean restrictToTracked;
    public static int counter;
    static int mode, state;
    private static final String[] strings;

    // Decodes the string table: each character is XORed with a key that repeats every five characters
    static {
        final String[] decoded = new String[6];
        final String[] encoded = { "", "", "", "", "", "" };
        for (int index = 0; index < encoded.length; ++index) {
            final char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                final int key;
                switch (position % 5) {
                    case 0:
                        key = 64;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 61;
                        break;
                }
                chars[position] ^= key;
                ++position;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = EventStore2.class.getSimpleName();
    }
    
    /**
     * Fills the registry with every binding set; the resource and constant bindings take Resources
     * from imageLoader, the context bindings take the loader itself, and the rest only need the
     * registry.
     */
    private static void registerComponents(final PropertyRegistry propertyRegistry, final TextUtils2 imageLoader) {
        final Resources resources = imageLoader.getResources();
        ResourceBindings.register(propertyRegistry, resources);
        Constants.register(propertyRegistry, resources, imageLoader);
        ViewBindings.register(propertyRegistry);
        TextViewBindings.register(propertyRegistry);
        ImageViewBindings.register(propertyRegistry);
        ListViewBindings.register(propertyRegistry);
        ButtonBindings.register(propertyRegistry);
        CompoundButtonBindings.register(propertyRegistry);
        ProgressBarBindings.register(propertyRegistry);
        RatingBarBinder.registerBindings(propertyRegistry);
        SeekBarBindings.register(propertyRegistry);
        ContextBindings.register(propertyRegistry, imageLoader);
    }
    
    public EventStore2(final ClassLoader classLoader, final LifecycleNotifier lifecycleNotifier, final ApptimizeSessionReporter sessionReporter, final SdkContext sdkContext, final Holder sink, final ActivityDispatcher dispatcher, final TextUtils2 imageLoader, final boolean restrictToTracked) {
        final int counter = EventStore2.counter;
        this.activityViews = new ViewStore<Activity>(true);
        this.objectViews = new ViewStore<Object>(true);
        this.nodeViews = new ViewStore<ObjectWrapper>(false);
        this.visibilityCache = new WeakHashMap<Object, Boolean>();
        this.settings = PathIndex.empty();
        this.lazyCallbacks = null;
        this.dispatcher = dispatcher;
        this.imageLoader = imageLoader;
        this.sink = sink;
        // The hub is built before the registry and bridge, and its listener holds this store.
        this.eventHub = new EventHub(this.dispatcher, sdkContext);
        this.eventHub.addListener(new EventHubListener(this));
        this.registry = new PropertyRegistry();
        this.valueSubmitter = new ValueSubmitter(this);
        this.bridge = new EventSink(classLoader, this.registry, this.dispatcher, this.valueSubmitter, sdkContext);
        this.restrictToTracked = restrictToTracked;
        // The bridge becomes the registry listener before registerComponents runs, so it is in
        // place before any binding is registered.
        this.registry.setListener(this.bridge);
        registerComponents(this.registry, this.imageLoader);
        // Created after the registry is filled, and later made the image loader's listener.
        this.pageTracker = new PageTracker(this, sessionReporter, sdkContext.getEnvironment(), this.dispatcher);
        if (lifecycleNotifier != null) {
            lifecycleNotifier.addListener(new ActivityListener(this));
        }
        if (sessionReporter != null) {
            // getCallbacks creates the forwarder here if it does not exist yet.
            sessionReporter.setListener(this.getCallbacks());
        }
        this.imageLoader.setListener(this.pageTracker);
        // If the holder already has a current value, a non-forced rescan is scheduled right away
        // rather than waiting for a holder event.
        if (sink.getCurrent() != null) {
            this.scheduleRescan(false);
        }
        sink.addListener(new HolderListener(this));
        // View lifecycle and hook listeners are attached only when the hook manager reports ready
        // and active; otherwise those events are not observed.
        if (HookManager.isReadyAndActive()) {
            if (lifecycleNotifier != null) {
                lifecycleNotifier.addListener(new ViewLifecycleObserver(this));
            }
            this.bridge.getHooks().addListener(new HookListener(this));
        }
        if (counter != 0) {
            CallCounter.count++;
        }
    }
    
    /**
     * Runs a rescan marker through the dispatcher's thread guard; forced is true only when reached
     * from reload.
     */
    void scheduleRescan(final boolean forced) {
        this.dispatcher.runWithThreadGuard(new InternalMarker(this, forced));
    }
    
    /**
     * Returns a JSON array with the activity's own node first, then the entries of nodeViews; an
     * untracked activity yields an empty array. getActivityView creates and caches the activity
     * node if needed.
     */
    public JSONArray collectViewsJson(final Activity activity) {
        final int counter = EventStore2.counter;
        this.dispatcher.checkActivity(activity);
        this.dispatcher.assertRunning();
        final JSONArray jsonArray = new JSONArray();
        if (this.isActivityTracked(activity)) {
            jsonArray.put(this.getActivityView(activity).toJson());
            for (final ViewNode node : this.nodeViews.nodes()) {
                jsonArray.put(node.toJson());
                if (counter == 0) {
                    continue;
                }
                break;
            }
        }
        return jsonArray;
    }
    
    /**
     * Returns the cached node for the activity, or builds one from the current settings and bridge
     * and caches it, so repeated calls return the same instance until clearStores.
     */
    ViewNode getActivityView(final Activity activity) {
        this.dispatcher.checkActivity(activity);
        this.dispatcher.assertRunning();
        ViewNode node = this.activityViews.getNode(activity);
        if (node != null) {
            return node;
        }
        node = ViewNode.forActivity(activity, this.settings, this.bridge);
        this.activityViews.putNode(activity, node);
        return node;
    }
    
    /**
     * Same lookup-or-create as getActivityView but keyed by the wrapper; it checks only that the
     * dispatcher is running, not which activity is current.
     */
    ViewNode getNodeView(final Activity activity, final ObjectWrapper objectWrapper, final View view) {
        this.dispatcher.assertRunning();
        ViewNode node = this.nodeViews.getNode(objectWrapper);
        if (node != null) {
            return node;
        }
        node = ViewNode.forObjectWrapper(objectWrapper, activity, view, this.settings, this.bridge);
        this.nodeViews.putNode(objectWrapper, node);
        return node;
    }
    
    /**
     * Lookup-or-create keyed by the raw object; view and index reach the node only on creation, so
     * a call with index 3 after one with index 1 returns the node built with 1.
     */
    final ViewNode getObjectView(final Object o, final View view, final Integer index) {
        this.dispatcher.assertRunning();
        ViewNode node = this.objectViews.getNode(o);
        if (node != null) {
            return node;
        }
        node = ViewNode.forObject(o, view, index, this.settings, this.bridge);
        this.objectViews.putNode(o, node);
        return node;
    }
    
    /**
     * Trigger lists are cached like nodes: on the first call an item is built from a string-table
     * entry and the activity class, then wrapped in a list tied to this store.
     */
    final List<Item> getActivityTriggers(final Activity activity) {
        this.dispatcher.checkActivity(activity);
        this.dispatcher.assertRunning();
        final List<Item> existing = this.activityViews.getItems(activity);
        if (existing != null) {
            return existing;
        }
        final Item item = ItemFactory.create(EventStore2.strings[2], activity.getClass(), null);
        final ActivityItemList list = new ActivityItemList(this, item);
        this.activityViews.putItems(activity, list);
        return list;
    }
    
    List<Item> getNodeTriggers(final Activity activity, final ObjectWrapper objectWrapper) {
        this.dispatcher.assertRunning();
        final List<Item> existing = this.nodeViews.getItems(objectWrapper);
        if (existing != null) {
            return existing;
        }
        // This item records both the wrapped value's class and the activity class.
        final Item item = ItemFactory.create(EventStore2.strings[0], objectWrapper.getValue().getClass(), activity.getClass());
        final NodeItemList list = new NodeItemList(this, item);
        this.nodeViews.putItems(objectWrapper, list);
        return list;
    }
    
    List<Item> getObjectTriggers(final Object o, final Integer index) {
        this.dispatcher.assertRunning();
        final List<Item> existing = this.objectViews.getItems(o);
        if (existing != null) {
            return existing;
        }
        // Uses the indexed factory, so as with getObjectView only the index from the first call is
        // kept.
        final Item item = ItemFactory.createIndexed(EventStore2.strings[1], o.getClass(), null, index);
        final ObjectItemList list = new ObjectItemList(this, item);
        this.objectViews.putItems(o, list);
        return list;
    }
    
    /**
     * Returns the unwrapped values behind nodeViews' keys, in the store's order.
     */
    public List<Object> getNodeKeys() {
        final int counter = EventStore2.counter;
        final ArrayList<Object> list = new ArrayList<Object>();
        for (final ObjectWrapper objectWrapper : this.nodeViews.keys()) {
            list.add(objectWrapper.getValue());
            if (counter != 0) {
                break;
            }
        }
        return list;
    }
    
    /**
     * Concatenates nodes in the order activity, wrapped, plain; applyPaths walks this list.
     */
    final List<ViewNode> getAllViews() {
        final List<ViewNode> list = new ArrayList<ViewNode>();
        list.addAll(this.activityViews.nodes());
        list.addAll(this.nodeViews.nodes());
        list.addAll(this.objectViews.nodes());
        return list;
    }
    
    /**
     * Must be called on the UI thread; it schedules a forced rescan.
     */
    final void reload() {
        this.dispatcher.assertOnUiThread();
        this.scheduleRescan(true);
    }
    
    final void scheduleReset() {
        this.dispatcher.queueTask(new ResetTask(this));
    }
    
    /**
     * Sets the page identifier from the config, then parses the experiments array and hands it to
     * the image loader with a callback that captures the current settings version. If the array is
     * missing or malformed, the JSONException is logged and loading is skipped, but the tracker is
     * refreshed either way.
     */
    void applyActivityConfig(final Activity activity, final JSONObject jsonObject) {
        this.dispatcher.checkActivity(activity);
        this.dispatcher.assertRunning();
        // optString does not throw on a missing key, unlike getJSONArray below.
        this.pageTracker.setIdentifier(jsonObject.optString(EventStore2.strings[3]));
        try {
            final List experiments = ExperimentItem.parseList(jsonObject.getJSONArray(EventStore2.strings[4]));
            this.imageLoader.load(experiments, new ExperimentCallback(this, this.settings.getVersion(), experiments));
        }
        catch (JSONException ex) {
            ApptimizeLog.infoTaggedThrowable(EventStore2.logTag, EventStore2.strings[5], ex);
        }
        this.pageTracker.refresh();
    }
    
    void applyConfig(final JSONObject jsonObject) {
        this.pageTracker.applyConfig(jsonObject);
    }
    
    /**
     * Adds new layout and scroll listener instances on every call, so calling twice for one view
     * registers two of each. If the tree observer is null, only the path update and refresh run.
     */
    void attachListeners(final ViewNode node, final View view) {
        this.dispatcher.assertRunning();
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new LayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (node != null) {
            node.applyPaths(this.settings);
        }
        this.pageTracker.refresh();
    }
    
    final void flushViews() {
        this.pageTracker.refresh();
    }
    
    /**
     * Informs the dispatcher of the resume synchronously, then enqueues the attach task to run
     * later.
     */
    void onActivityAttached(final Activity activity) {
        this.dispatcher.onActivityResumed(activity);
        this.dispatcher.enqueue(new AttachTask(this));
    }
    
    /**
     * Clears only when the activity already has a cached trigger list; no list is created here,
     * and the same holds for the object and node variants below.
     */
    final void clearActivityTriggers(final Activity activity) {
        final List<Item> existing = this.activityViews.getItems(activity);
        if (existing != null) {
            this.sink.clear(existing);
        }
    }
    
    final void onActivityPaused(final Activity activity) {
        this.dispatcher.onActivityPaused(activity);
    }
    
    /**
     * Stores the activity's tracked state as of this call; the entry is not updated afterwards
     * unless this is called again.
     */
    void cacheVisibility(final Object o, final Activity activity) {
        this.visibilityCache.put(o, this.isActivityTracked(activity));
    }
    
    void fireObjectTriggers(final Object o) {
        final List<Item> existing = this.objectViews.getItems(o);
        if (existing != null) {
            this.sink.fire(existing);
        }
    }
    
    /**
     * Defers handling of the change to a queued task carrying the object, view and index.
     */
    void onObjectChanged(final Object o, final View view, final Integer index) {
        this.dispatcher.queueTask(new ObjectTask(this, o, view, index));
    }
    
    void clearObjectTriggers(final Object o) {
        final List<Item> existing = this.objectViews.getItems(o);
        if (existing != null) {
            this.sink.clear(existing);
        }
    }
    
    void notifyNodeView(final ObjectWrapper objectWrapper, final View view) {
        this.dispatcher.dispatch(new PopupAction(this, objectWrapper, view));
    }
    
    /**
     * Clears any cached triggers at once, then enqueues removal work for the wrapper.
     */
    void clearNodeTriggers(final ObjectWrapper objectWrapper) {
        final List<Item> existing = this.nodeViews.getItems(objectWrapper);
        if (existing != null) {
            this.sink.clear(existing);
        }
        this.dispatcher.enqueue(new NodeClearTask(this, objectWrapper));
    }
    
    /**
     * True for every activity unless restrictToTracked is set, and then only for explicitly
     * enabled ones; with restrictToTracked false, AppUtils is never consulted.
     */
    final boolean isActivityTracked(final Activity activity) {
        return !this.restrictToTracked || AppUtils.isExplicitlyEnabled(activity);
    }
    
    /**
     * Creates the forwarder on the first call and returns the same instance afterwards.
     */
    public EventCallback2 getCallbacks() {
        if (this.lazyCallbacks == null) {
            this.lazyCallbacks = new SessionEventForwarder(this);
        }
        return this.lazyCallbacks;
    }

    /**
     * Settings are stored before the loop so any node built afterwards uses the new index; every
     * cached node is then updated and the tracker refreshed once.
     */
    final void applyPaths(final PathIndex index) {
        this.settings = index;
        for (final ViewNode node : this.getAllViews()) {
            node.applyPaths(index);
        }
        this.pageTracker.refresh();
    }

    /**
     * Empties all three stores, so later lookups rebuild nodes and trigger lists from the current
     * settings.
     */
    final void clearStores() {
        this.activityViews.clear();
        this.nodeViews.clear();
        this.objectViews.clear();
    }

    /** Applies the visual changes of the experiments the user is in (after their images are loaded). */
    public void applyExperiments(final List<ExperimentItem> experiments) {
        // Unlike applyActivityConfig, takes an already parsed list and skips the page identifier
        // and refresh steps.
        this.imageLoader.load(experiments, new ExperimentCallback(this, this.settings.getVersion(), experiments));
    }

    /** Where the values captured from the app's UI go (see ValueSubmitter): the session container. */
    Log log = new Log() {
        @Override
        public void recordLong(final long value) {
            EventStore2.this.sink.recordLong(value);
        }

        @Override
        public void recordString(final String value) {
            EventStore2.this.sink.recordString(value);
        }
    };
}
