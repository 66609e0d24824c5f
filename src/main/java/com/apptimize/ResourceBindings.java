package com.apptimize;

import android.content.res.Resources;
import android.view.View;

/**
 * Registers the property bindings whose values depend on the app's resources: sizes given in dp by the
 * visual editor and set on the views in pixels (with the display density of the resources).
 */
public class ResourceBindings {
    /**
     * The density is read once, at registration, so a later density change is not seen.
     */
    public static void register(PropertyRegistry registry, Resources resources) {
        DensityConverter dp = new DensityConverter(resources.getDisplayMetrics().density);
        registry.registerAndHook(ViewPropertyBinding.create("elevation", GlobalState.NUMERIC, dp, Properties2.of(View.class, Float.TYPE, "elevation", "getElevation", "setElevation")));
        registry.registerAndHook(ViewPropertyBinding.create("translationZ", GlobalState.NUMERIC, dp, Properties2.of(View.class, Float.TYPE, "translationZ", "getTranslationZ", "setTranslationZ")));
    }

    /** dp (model) to pixels (view). */
    static class DensityConverter implements Converter<Number, Float> {
        private final float density;

        DensityConverter(float density) {
            // A density of zero or less falls back to 1, so toModel never divides by zero.
            this.density = density > 0 ? density : 1f;
        }

        @Override
        public Number toModel(Float value) {
            // Pixels to dp: at density 2.0 a view value of 16 px gives 8 dp; null stays null.
            return value == null ? null : Float.valueOf(value / density);
        }

        @Override
        public Float toView(Number value) {
            // dp to pixels: 8 dp at density 2.0 gives 16 px.
            return value == null ? null : Float.valueOf(value.floatValue() * density);
        }

        @Override
        public Class<Number> getModelClass() {
            return Number.class;
        }

        @Override
        public Class<Float> getValueClass() {
            return Float.class;
        }
    }
}
