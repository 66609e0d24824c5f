/*
 * Registers reflective bindings that put a visual experiment's drawable on an image view or a view
 * background. Each accessor names its target class and setter, applies a ComponentView's drawable,
 * and reads the current drawable back through DrawableHelper.unwrap.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Method;

/**
 * Registers the drawable property bindings: an image of a visual experiment (loaded by the image loader of
 * the app's context) is set as an image view's drawable or a view's background.
 */
public class ContextBindings {
    public static void register(PropertyRegistry registry, TextUtils2 images) {
        // One encoder, built from the image loader's builder, is shared by both bindings.
        DrawableEncoder drawables = DrawableEncoder.create(images.createBuilder());
        registry.registerAndHook(ViewPropertyBinding.create("imageDrawable", DrawableEncoder.FORMAT, drawables, new ImageDrawableAccessor()));
        registry.registerAndHook(ViewPropertyBinding.create("background", DrawableEncoder.FORMAT, drawables, new BackgroundAccessor()));
    }

    private static Drawable drawableOf(ComponentView value) {
        // A null value clears the drawable instead of failing. The drawable is requested with no
        // containing element.
        return value == null ? null : value.getDrawableFor(null);
    }

    static class ImageDrawableAccessor extends PropertyAccessor<ImageView, ComponentView> {
        @Override
        public Class<ImageView> targetClass() {
            return ImageView.class;
        }

        @Override
        public Method setter() throws NoSuchMethodException {
            // getMethod throws NoSuchMethodException if the setter cannot be found, and that
            // exception is passed on to the caller.
            return ImageView.class.getMethod("setImageDrawable", Drawable.class);
        }

        @Override
        public void apply(ImageView target, ComponentView value) {
            target.setImageDrawable(drawableOf(value));
        }

        @Override
        public ComponentView read(ImageView target) {
            // Reads the image view's drawable, which may be one this binding set earlier, and
            // turns it back into a ComponentView.
            return DrawableHelper.unwrap(target.getDrawable());
        }
    }

    static class BackgroundAccessor extends PropertyAccessor<View, ComponentView> {
        @Override
        public Class<View> targetClass() {
            return View.class;
        }

        @Override
        public Method setter() throws NoSuchMethodException {
            return View.class.getMethod("setBackground", Drawable.class);
        }

        @Override
        public void apply(View target, ComponentView value) {
            // A null value clears the view's background.
            target.setBackground(drawableOf(value));
        }

        @Override
        public ComponentView read(View target) {
            return DrawableHelper.unwrap(target.getBackground());
        }
    }
}
