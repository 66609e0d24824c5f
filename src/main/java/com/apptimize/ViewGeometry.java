package com.apptimize;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.PopupWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geometry helpers for the view-tree snapshot.
 */
public final class ViewGeometry {
    private ViewGeometry() {
    }

    /** The root view of a popup window or dialog, or null. */
    public static View viewOf(Object popup) {
        View view = null;
        if (popup instanceof PopupWindow) {
            view = ((PopupWindow) popup).getContentView();
        } else if (popup instanceof Dialog) {
            Window window = ((Dialog) popup).getWindow();
            // A dialog may have no window yet; that gives null.
            view = window == null ? null : window.getDecorView();
        } else if (popup instanceof View) {
            view = (View) popup;
        }
        // getRootView climbs to the top of the hierarchy, so even a popup's content view yields
        // the popup's own root.
        return view == null ? null : view.getRootView();
    }

    /**
     * Offset of the view's parent in its window: add it to the view's left and top to get the view's
     * position in the window.
     */
    public static Point getOffset(View view) {
        Point offset = new Point(0, 0);
        ViewParent parent = view.getParent();
        // The walk stops at the first parent that is not a View, so the offset is relative to the
        // window.
        while (parent instanceof View) {
            View p = (View) parent;
            // Each ancestor adds its position and subtracts its scroll; a parent at left 10
            // scrolled by 4 shifts its children by 6.
            offset.x += p.getLeft() - p.getScrollX();
            offset.y += p.getTop() - p.getScrollY();
            parent = p.getParent();
        }
        return offset;
    }

    /** Visibility and visible area of the view. */
    public static JSONObject describe(View view) {
        JSONObject json = new JSONObject();
        Rect visible = new Rect();
        // getGlobalVisibleRect runs only for a shown view; otherwise the rectangle stays empty and
        // the area keys are left out.
        boolean shown = view.isShown() && view.getGlobalVisibleRect(visible);
        try {
            json.put("visibility", view.getVisibility());
            json.put("shown", shown);
            json.put("alpha", (double) view.getAlpha());
            if (shown) {
                json.put("visibleLeft", visible.left);
                json.put("visibleTop", visible.top);
                json.put("visibleWidth", visible.width());
                json.put("visibleHeight", visible.height());
            }
        } catch (JSONException e) {
            ApptimizeLog.warningThrowable(ViewGeometry.class.getSimpleName(), e.getMessage(), e);
        }
        return json;
    }
}
