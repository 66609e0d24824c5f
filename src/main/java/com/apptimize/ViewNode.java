package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Root of one tracked view tree (an activity's window, a popup or dialog, or an app object's view such as
 * a fragment's). It owns the tracker of the root view, gives the trackers below it their path prefix and
 * the part of the visual config (PathIndex) that applies under its path.
 */
public class ViewNode implements TreeSource {
    /**
     * Weak, so a tracked tree does not keep a finished root's views alive; toJson gives an empty
     * object once it is collected.
     */
    private final WeakReference<View> rootRef;
    private final List<Item> path;
    private final EventSink sink;
    private PathIndex snapshot;
    private BindingTarget root;

    /**
     * A null root view still gives a node with a path and snapshot but no tracker; the tree
     * operations below then do nothing.
     */
    ViewNode(View rootView, List<Item> path, PathIndex config, EventSink sink) {
        this.rootRef = new WeakReference<View>(rootView);
        this.path = path;
        this.sink = sink;
        // The snapshot is the config subtree reached by following each path item in turn; a path
        // of activity then dialog takes config.child(activity).child(dialog).
        this.snapshot = snapshotOf(config, path);
        if (rootView != null) {
            this.root = sink.createTracker(rootView, this, 0);
        }
    }

    public static ViewNode forActivity(Activity activity, PathIndex config, EventSink sink) {
        Window window = activity.getWindow();
        View rootView = window == null ? null : window.getDecorView();
        List<Item> path = new ArrayList<Item>();
        path.add(rootItem(activity.getClass(), null));
        return new ViewNode(rootView, path, config, sink);
    }

    public static ViewNode forObjectWrapper(ObjectWrapper popup, Activity activity, View view, PathIndex config, EventSink sink) {
        List<Item> path = new ArrayList<Item>();
        // Without an activity the popup's path starts at its own class, so its config is looked up
        // from the top level.
        if (activity != null) {
            path.add(rootItem(activity.getClass(), null));
        }
        path.add(rootItem(popup.getValue().getClass(), null));
        // A given view takes precedence; otherwise the root is taken from the popup or dialog
        // itself.
        return new ViewNode(view != null ? view : ViewGeometry.viewOf(popup.getValue()), path, config, sink);
    }

    public static ViewNode forObject(Object object, View view, Integer index, PathIndex config, EventSink sink) {
        List<Item> path = new ArrayList<Item>();
        path.add(rootItem(object.getClass(), index));
        return new ViewNode(view, path, config, sink);
    }

    private static Item rootItem(Class cls, Integer index) {
        return SelectorFactory.getCached(cls, cls.getName(), index);
    }

    private static PathIndex snapshotOf(PathIndex config, List<Item> path) {
        // A missing config is treated as an empty index.
        PathIndex node = config == null ? PathIndex.empty() : config;
        for (Item item : path) {
            node = node.child(item);
        }
        return node;
    }

    /** Takes the visual config and applies it to the tree under this root. */
    public void applyPaths(PathIndex config) {
        // The snapshot is replaced before flushing, so the trackers read the new config.
        this.snapshot = snapshotOf(config, path);
        if (root != null) {
            root.flush();
        }
    }

    /** The views under the root may have changed: finds the new ones and applies the config to them. */
    public void refresh() {
        if (root != null) {
            root.clear();
        }
    }

    /** Rebuilds the whole tree under the root and applies the config again. */
    public void reset() {
        if (root != null) {
            root.reset();
            // Forced, with no node ignored, so every tracker under the rebuilt root is collected
            // again.
            root.collectChanged(true, Collections.<TreeSource>emptySet());
        }
    }

    /** Stops applying values to the tree (the root went away). */
    public void release() {
        if (root != null) {
            root.release();
        }
    }

    /** The items of this root's path, as fired into the session when the root shows. */
    public List<Item> getEvent() {
        return getPath();
    }

    @Override
    public JSONObject toJson() {
        if (root == null || rootRef.get() == null) {
            return new JSONObject();
        }
        return root.toJson();
    }

    @Override
    public void collectNodes(Set<TreeSource> nodes) {
        if (root != null) {
            nodes.add(root);
            root.collectNodes(nodes);
        }
    }

    @Override
    public PathIndex getSnapshot() {
        return snapshot;
    }

    @Override
    public List<Item> getPath() {
        // A copy, so callers can change the returned list without changing this root's path.
        return new ArrayList<Item>(path);
    }

    @Override
    public void collectChanged(boolean force, Set<TreeSource> ignore) {
        if (root != null) {
            root.collectChanged(force, ignore);
        }
    }
}
