package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

/**
 * The library's shared log tag, and the registration of the view's foreground drawable binding (an image
 * of a visual experiment, loaded by the image loader, drawn over the view; API 23+).
 */
final class Constants {
    /**
     * This is the package name, com.apptimize, shared as the log tag.
     */
    static final String LOG_TAG = Constants.class.getPackage().getName();

    private Constants() {
    }

    static void register(PropertyRegistry registry, Resources resources, TextUtils2 images) {
        // View's setForeground and getForeground exist only from API 23, so earlier versions
        // register no binding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        DrawableEncoder drawables = DrawableEncoder.create(images.createBuilder());
        registry.registerAndHook(ViewPropertyBinding.create("foreground", DrawableEncoder.FORMAT, drawables, new ForegroundAccessor()));
    }

    static class ForegroundAccessor extends PropertyAccessor<View, ComponentView> {
        @Override
        public Class<View> targetClass() {
            return View.class;
        }

        @Override
        public Method setter() throws NoSuchMethodException {
            // The reflective lookup would throw on older APIs, which is why the version check
            // above is needed.
            return View.class.getMethod("setForeground", Drawable.class);
        }

        @Override
        public void apply(View target, ComponentView value) {
            // A null value clears the foreground. The drawable is not drawn into any element.
            target.setForeground(value == null ? null : value.getDrawableFor(null));
        }

        @Override
        public ComponentView read(View target) {
            return DrawableHelper.unwrap(target.getForeground());
        }
    }
}
