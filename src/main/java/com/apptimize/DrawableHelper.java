package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

/**
 * Turns the drawables found on views into drawable elements.
 */
public final class DrawableHelper {
    private DrawableHelper() {
    }

    /**
     * The element for a drawable, looking through wrapping drawables (insets, ..., API 23+); null for null.
     *
     * @throws ApplyException for a kind of drawable that has no element
     */
    public static ComponentView unwrap(Drawable drawable) {
        // DrawableWrapper exists from API 23. A wrapper with no inner drawable stops the walk and
        // is then rejected below.
        while (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && drawable instanceof DrawableWrapper && ((DrawableWrapper) drawable).getDrawable() != null) {
            drawable = ((DrawableWrapper) drawable).getDrawable();
        }
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return new BitmapDrawableElement(null, (BitmapDrawable) drawable);
        }
        if (drawable instanceof StateListDrawable) {
            return new StateDrawableData(null, (StateListDrawable) drawable, null);
        }
        // Thrown for every other drawable class, with the class name in the message.
        throw new SkippableException(drawable.getClass().getName());
    }
}
