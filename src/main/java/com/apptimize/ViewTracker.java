/*
 * Tracks one view through a weak reference and keeps a map of expected property values, plus a
 * snapshot selected from its parent source's snapshot by this view's selector. flush rebuilds that
 * snapshot, passes it down to child trackers, submits each item's value, keeps the snapshot's
 * actions and posts listener binding. toJson describes the view and its tracked children
 * recursively, with geometry, traits and properties that carry the expected values. Expected
 * values are re-applied by reading each property and posting an applier only when it differs. The
 * updating flag and pendingKeys keep bindMethod from re-entering itself.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for view trackers. Tracks a view and its children, applies expected
 * property values and describes the view tree as JSON. Subclasses may override
 * {@link #collectChildren()} and {@link #buildTraits(View)} as needed.
 */
public class ViewTracker implements BindingTarget {
    /**
     * Assigned at the end of the static block, after the string table is built.
     */
    static final String tag;
    /**
     * Weak, so the tracker does not keep the view alive; every method that needs the view returns
     * early or empty once it is collected.
     */
    private final WeakReference<View> viewRef;
    final PropertyRegistry registry;
    // Expected values for tracked properties
    Map<ViewPropertyBinding<?, ?, ?>, Object> expectedValues;
    // Current snapshot for this view
    PathIndex snapshot;
    private final EventSink factory;
    private final ValueSubmitter actionSink;
    private final ActivityDispatcher scheduler;
    /**
     * Parent source: buildSnapshot selects from its snapshot and getPath extends its path. bind
     * replaces it unless the tracker is frozen.
     */
    private TreeSource source;
    /**
     * Position among the parent's children; it feeds makeSelector, so it affects both snapshot
     * selection and the path.
     */
    private Integer index;
    private Integer version = null;
    /**
     * Replaced by every applied snapshot; start and stop submit the values of entries of
     * particular types.
     */
    private List<ActionDescriptor> actions = new ArrayList<>();
    /**
     * Set by release; once set, bind keeps the old source and index, and collectChanged skips this
     * tracker unless forced.
     */
    boolean frozen = false;
    /**
     * True while applyValuesFor runs; bindMethod ignores every call while it is set.
     */
    boolean updating = false;
    /**
     * Empty until reset or clear fills it through collectChildren.
     */
    private List<BindingTarget> childNodes;
    /**
     * Bindings currently inside bindMethod, so a nested call for the same binding returns at once.
     */
    private Set<ViewPropertyBinding<?, ?, ?>> pendingKeys = new HashSet<>();

    /**
     * Construct a new ViewTracker for a given view, its tree source, its index and the factory
     * providing its collaborators
     */
    public ViewTracker(View v, TreeSource source, Integer index, EventSink eventFactory) {
        viewRef = new WeakReference<>(v);
        this.source = source;
        this.index = index;
        expectedValues = new HashMap<>();
        factory = eventFactory;
        registry = eventFactory.getPropertyRegistry();
        scheduler = eventFactory.getDispatcher();
        actionSink = eventFactory.getValueSubmitter();

        // Starting with an empty snapshot means an empty first selection is a no-op in
        // applySnapshot.
        childNodes = new ArrayList<>();
        snapshot = PathIndex.empty();
    }

    @Override
    public void reset() {
        // flush runs against the old children before they are replaced, so the new children are
        // not flushed here.
        flush();

        childNodes = collectChildren();
    }

    @Override
    public void bind(TreeSource source, Integer index) {
        if (!frozen) {
            this.source = source;
            this.index = index;
        }

        // Flushes even when frozen, so a frozen tracker still reselects from its unchanged source.
        flush();
    }

    @Override
    public void release() {
        frozen = true;
    }

    private PathIndex buildSnapshot() {
        final View v = viewRef.get();
        // A collected view yields an empty snapshot, which clears any earlier one on the next
        // applySnapshot.
        if (v == null) {
            return PathIndex.empty();
        }

        final Item selector = makeSelector(v);
        return source.getSnapshot().select(selector, new SnapshotContext(registry, v, expectedValues));
    }

    @Override
    public void flush() {
        applySnapshot(buildSnapshot());
    }

    private void applySnapshot(PathIndex tree) {
        // Skips work when there was nothing before and nothing now; any other empty tree still
        // replaces the current snapshot.
        if (snapshot.isEmpty() && tree.isEmpty()) {
            return;
        }

        // Logs the size of the previous snapshot, because the assignment comes next.
        Assertions.logView(strings[2] + index + strings[0] + snapshot.getItems().size(), viewRef.get());
        this.snapshot = tree;
        // Children flush after the snapshot is replaced, so those that read it through getSnapshot
        // see the new tree.
        for (BindingTarget t : childNodes) {
            t.flush();
        }
        for (Element ev : snapshot.getItems()) {
            Assertions.logElement(strings[1], ev);
            // Each item's value is submitted as text; a null value becomes the string "null".
            actionSink.setStringValue(String.valueOf(ev.getValue()));
        }
        this.actions = snapshot.getActions();

        attachListeners();
        version = tree.getVersion();
    }

    @Override
    public JSONObject toJson() {
        try {
            return describe();
        } catch (JSONException e) {
            ApptimizeLog.warningThrowable(tag, e.getMessage(), e);
            return new JSONObject();
        }
    }

    protected List<BindingTarget> collectChildren() {
        ArrayList<BindingTarget> nodes = new ArrayList<>();
        final View v = viewRef.get();
        if (v == null) {
            return nodes;
        }

        // Only direct children that the factory can track are wrapped. The index passed is the
        // position in the group, so indices skip untracked children.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                final View child = group.getChildAt(i);
                if (factory.canTrack(child)) {
                    nodes.add(factory.createTracker(group.getChildAt(i), this, i));
                }
            }
        }
        return nodes;
    }

    @Override
    public void clear() {
        List<BindingTarget> oldNodes = childNodes;
        // Children are rebuilt first, then every node of the new subtree is gathered so that old
        // children still present in it do not re-apply values.
        childNodes = collectChildren();

        Set<TreeSource> newNodes = new HashSet<>();
        collectNodes(newNodes);
        for (final BindingTarget t : oldNodes) {
            t.collectChanged(false, newNodes);
        }
    }

    @Override
    public void collectNodes(Set<TreeSource> nodes) {
        // Depth-first: each child is added before its descendants, and the Set drops duplicates.
        for (final BindingTarget c : childNodes) {
            nodes.add(c);
            c.collectNodes(nodes);
        }
    }

    private JSONObject describe() throws JSONException {
        // Asserts through the dispatcher before the view is read.
        scheduler.assertRunning();
        final View v = viewRef.get();
        if (v == null) {
            return new JSONObject();
        }

        final JSONObject json = viewToJson(v);

        JSONArray childArray = new JSONArray();
        final JSONArray properties = registry.collectProperties(v);
        // Fills the output value of each property before the children are described.
        applyValues(v, properties);
        if (properties.length() == 0) {
            ApptimizeLog.verboseTagged(tag, strings[21] + v.getClass().getName());
        }

        for (final TreeSource child : childNodes) {
            childArray.put(child.toJson());
        }

        json.put(strings[23], childArray);
        json.put(strings[22], properties);

        return json;
    }

    private void applyValues(View v, JSONArray properties) throws JSONException {
        for (int i = 0; i < properties.length(); ++i) {
            final JSONObject property = properties.getJSONObject(i);
            // The binding is looked up by the property's name field. Its expected value, if one is
            // set, becomes the output value; otherwise the current value is copied. For example,
            // an expected value of 5 is reported as 5 whatever the view shows.
            final ViewPropertyBinding binding = registry.find(v, property.getString(strings[5]));
            if (expectedValues.containsKey(binding)) {
                property.put(strings[4], expectedValues.containsKey(binding) ? expectedValues.get(binding) : property.get(strings[3]));
            } else {
                property.put(strings[4], property.get(strings[3]));
            }
        }
    }

    @Override
    public PathIndex getSnapshot() {
        return snapshot;
    }

    @Override
    public List<Item> getPath() {
        final View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // The path runs from the root down, with this view's selector appended last; a collected
        // view returns an empty list instead.
        List<Item> parentList = source.getPath();
        parentList.add(makeSelector(view));

        return parentList;
    }

    protected Item makeSelector(View v) {
        // Cached by view class, a fixed string and the index, so views of the same class at the
        // same index share one selector.
        return SelectorFactory.getCached(v.getClass(), strings[20], index);
    }

    private JSONObject viewToJson(View v) throws JSONException {
        final Point offsets = ViewGeometry.getOffset(v);
        final JSONObject json = new JSONObject();
        // The text description is added only when the debug flag is on, quoted as a JSON string.
        if (DebugFlags.includeDescription) {
            json.put(strings[15], JSONObject.quote(v.toString()));
        }
        // Position is the view's left and top plus the offset from ViewGeometry, while width and
        // height are raw.
        json.put(strings[7], v.getLeft() + offsets.x);
        json.put(strings[14], v.getClass().getName());
        json.put(strings[17], Item.pathToJson(getPath()));
        json.put(strings[9], buildTraits(v));
        json.put(strings[12], viewStateJson(v));
        json.put(strings[13], v.getWidth());
        json.put(strings[8], v.getTop() + offsets.y);
        json.put(strings[11], v.getHeight());
        json.put(strings[16], ViewGeometry.describe(v));

        if (v instanceof ViewGroup) {
            json.put(strings[10], ChildListJson.build((ViewGroup) v));
        }

        return json;
    }

    private JSONObject viewStateJson(View v) {
        return new ViewStateJson(this, v);
    }

    /**
     * Materializes the traits for this view tracker. This method can
     * be overridden to include view-specific traits.
     *
     * @param view The view to build traits for
     * @return The materialized JSON traits
     */
    protected JSONArray buildTraits(View view) {
        JSONArray traits = new JSONArray();
        if (view.isClickable()) {
            traits.put(strings[26]);
        }

        return traits;
    }

    @Override
    public void collectChanged(boolean force, Set<TreeSource> ignoreNodes) {
        // Forced calls reach a frozen tracker, but children are always called with force false, so
        // frozen descendants are still skipped.
        if (frozen && !force) {
            return;
        }

        // Nodes in ignoreNodes skip re-applying values but still pass the call on to their
        // children.
        if (!ignoreNodes.contains(this)) {
            applyAllValues();
        }

        for (final BindingTarget c : childNodes) {
            c.collectChanged(false, ignoreNodes);
        }
    }

    void applyAllValues() {
        applyValuesFor(Collections.<ViewPropertyBinding>emptySet());
    }

    private void applyValuesFor(Collection<ViewPropertyBinding> ignoreValues) {
        // Must run on the UI thread, checked through the dispatcher.
        scheduler.assertOnUiThread();

        final View v = viewRef.get();
        if (v == null) {
            return;
        }
        // The previous flag is restored in finally, so nested calls leave an outer update marked,
        // and the early return below restores it too.
        boolean wasUpdating = this.updating;
        this.updating = true;

        try {
            if (expectedValues.isEmpty()) {
                return;
            }

            for (Map.Entry<ViewPropertyBinding<?, ?, ?>, Object> entry : expectedValues.entrySet()) {
                ViewPropertyBinding<?, ?, ?> binding = entry.getKey();
                if (ignoreValues.contains(binding)) {
                    continue;
                }
                boolean doSet = true;

                try {
                    // If reading fails with either exception, doSet stays true, so the value is
                    // posted anyway.
                    doSet = !JsonUtils.valuesEqual(binding.read(v), entry.getValue());
                } catch (ApplyException ex) {
                    ApptimizeLog.warningThrowable(tag, strings[19] + binding.getName(), ex);
                } catch (JSONException e) {
                    ApptimizeLog.warningThrowable(tag, strings[18] + binding.getName(), e);
                }

                if (doSet) {
                    // The write is posted through the dispatcher rather than made inline.
                    scheduler.postDeferred(v, new ValueApplier(this, binding, v, entry.getValue()));
                }
            }
        } finally {
            this.updating = wasUpdating;
        }
    }

    private void applyValue(ViewPropertyBinding<?, ?, ?> binding) {
        // Throws off the main thread instead of posting; the binding must already have an expected
        // value, or nothing is scheduled.
        if (!AppUtils.isMainThread()) {
            throw new IllegalStateException(strings[25]);
        }
        if (!expectedValues.containsKey(binding)) {
            return;
        }

        final View v = viewRef.get();
        if (v == null) {
            return;
        }

        scheduler.runWithThreadGuard(new ScheduledApply(this, binding, v));
    }

    private void attachListeners() {
        final View v = viewRef.get();
        if (v == null) {
            return;
        }

        // Listener binding is posted as a task on the view after each applied snapshot.
        scheduler.postTask(v, new ListenerBinder(this, v));
    }

    @Override
    public void bindMethod(ViewPropertyBinding<?, ?, ?> binding, Method method) {
        if (updating) {
            return;
        }

        if (pendingKeys.contains(binding)) {
            return;
        }
        try {
            // finally removes the binding, so an exception from applyValue or flush cannot leave
            // it blocked.
            pendingKeys.add(binding);
            if (DebugFlags.recordMethods) {
                MethodRecorder.record(binding, method);
            }

            // Re-applies this binding's expected value, then reselects the snapshot.
            applyValue(binding);
            flush();
        } finally {
            pendingKeys.remove(binding);
        }
    }

    /**
     * Gives subclasses the same weak handle the base class uses.
     */
    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void start() {
        // Submits, in snapshot order, the value of each action whose type equals one table entry;
        // stop does the same for another entry.
        for (ActionDescriptor descriptor : actions) {
            if (descriptor.getType().equals(strings[6])) {
                actionSink.setStringValue(descriptor.getValue());
            }
        }
    }

    @Override
    public void stop() {
        for (ActionDescriptor descriptor : actions) {
            if (descriptor.getType().equals(strings[24])) {
                actionSink.setStringValue(descriptor.getValue());
            }
        }
    }

    /**
     * Table of 27 entries filled by the static block below; entries are read by index throughout
     * the class.
     */
    private static final String strings[];

    // Decodes the string table
    static {
        String[] s = new String[27];
        for (int i = 0; i < s.length; i++) {
            char ac[] = "".toCharArray();
            for (int k = 0; k < ac.length; k++) {
                char c = ac[k];
                char c1;
                // The key char is chosen by position modulo 5, so the key repeats every five
                // chars.
                switch (k % 5) {
                    case 0: // '\0'
                        c1 = 'T';
                        break;

                    case 1: // '\001'
                        c1 = '\017';
                        break;

                    case 2: // '\002'
                        c1 = '\034';
                        break;

                    case 3: // '\003'
                        c1 = 'S';
                        break;

                    default:
                        c1 = 'i';
                        break;
                }
                ac[k] = (char) (c ^ c1);
            }

            // Interned, so equal entries share one instance.
            s[i] = (new String(ac)).intern();
        }
        strings = s;
        tag = ViewTracker.class.getSimpleName();
    }
}
