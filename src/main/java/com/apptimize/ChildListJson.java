package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * Summary of a view group's children for the view-tree snapshot: the class name of every child, tracked
 * or not, in order.
 */
public final class ChildListJson {
    private ChildListJson() {
    }

    public static Object build(ViewGroup group) {
        JSONArray children = new JSONArray();
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            // A null child keeps its slot as JSON null, so each position still matches its child
            // index.
            children.put(child == null ? null : child.getClass().getName());
        }
        return children;
    }
}
