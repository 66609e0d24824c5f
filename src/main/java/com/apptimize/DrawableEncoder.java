package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter between the JSON of a drawable in a visual experiment and its drawable element. An image is
 * {@code {"uri": "..."}}, loaded through the {@link ConfigContext} (which knows the images fetched for
 * the experiment); any other object is a state list ({@link StateListDrawableConverter}).
 */
public class DrawableEncoder implements Converter<JSONObject, ComponentView> {
    /** The model type of drawables. */
    public static final ModelType<JSONObject> FORMAT = new ModelType<JSONObject>("drawable", JSONObject.class);

    static final String KEY_URI = "uri";
    static final String VALUE_TYPE_URI = "uri";
    static final String VALUE_TYPE_STRING = "string";

    private final ConfigContext context;
    /**
     * Made on first need by stateLists(), under the lock.
     */
    private StateListDrawableConverter stateLists;
    private final UriConverter uriConverter;

    private DrawableEncoder(ConfigContext context) {
        this.context = context;
        this.uriConverter = new UriConverter(context);
    }

    public static DrawableEncoder create(ConfigContext context) {
        return new DrawableEncoder(context);
    }

    private synchronized StateListDrawableConverter stateLists() {
        // Built lazily: only JSON without a uri key, and state-list values, need it.
        if (stateLists == null) {
            stateLists = new StateListDrawableConverter(context);
        }
        return stateLists;
    }

    /**
     * The converter for values of another type, given by the name of the value's type (a Slot's value
     * type): {@value #VALUE_TYPE_URI} or {@value #VALUE_TYPE_STRING} (a String) give the image at the URI
     * the value holds. Null when there is none.
     */
    public Converter<?, ComponentView> converterFor(String valueType) {
        // Both type names get the same converter, which reads the value as a URI string.
        if (VALUE_TYPE_URI.equals(valueType) || VALUE_TYPE_STRING.equals(valueType)) {
            return uriConverter;
        }
        return null;
    }

    @Override
    public JSONObject toModel(ComponentView value) {
        // Null maps to null, not to a JSON object.
        if (value == null) {
            return null;
        }
        // State lists are checked first. Every other element must be a bitmap, or the URI
        // converter throws SkippableException.
        if (value instanceof StateDrawableData) {
            return stateLists().toModel((StateDrawableData) value);
        }
        String uri = uriConverter.toModel(value);
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_URI, uri);
            return json;
        } catch (JSONException e) {
            // Rethrown unchecked because toModel declares no checked exception.
            throw new ApplyException(e.getMessage(), e);
        }
    }

    @Override
    public ComponentView toView(JSONObject value) throws JSONException {
        // Any object with a uri key is treated as an image, whatever else it holds.
        if (value.has(KEY_URI)) {
            return uriConverter.toView(value.getString(KEY_URI));
        }
        return stateLists().toView(value);
    }

    @Override
    public Class<JSONObject> getModelClass() {
        return JSONObject.class;
    }

    @Override
    public Class<ComponentView> getValueClass() {
        return ComponentView.class;
    }

    /**
     * Converter between the URI string of an image and its element.
     */
    static class UriConverter implements Converter<String, ComponentView> {
        private final ConfigContext context;

        UriConverter(ConfigContext context) {
            this.context = context;
        }

        @Override
        public String toModel(ComponentView value) {
            if (!(value instanceof BitmapDrawableElement)) {
                // Only bitmap elements have a URI form; anything else is skipped rather than
                // failing.
                throw new SkippableException(String.valueOf(value));
            }
            URI uri = context.getUri(((BitmapDrawableElement) value).getDrawable());
            // A drawable the context has no URI for cannot be written back.
            if (uri == null) {
                throw new SkippableException(String.valueOf(value));
            }
            return uri.toString();
        }

        @Override
        public ComponentView toView(String value) throws JSONException {
            URI uri;
            try {
                uri = new URI(value);
            } catch (URISyntaxException e) {
                // Reported as JSONException, so a bad URI fails the same way as other malformed
                // JSON.
                throw new JSONException(e.getMessage());
            }
            Drawable drawable = context.loadDrawable(uri);
            if (drawable == null) {
                // A URI that loads nothing is an apply error, unlike an unsupported element kind,
                // which is skippable.
                throw new ApplyException(value);
            }
            // Unwrapped so the element has the same form as one read from a view's drawable.
            return DrawableHelper.unwrap(drawable);
        }

        @Override
        public Class<String> getModelClass() {
            return String.class;
        }

        @Override
        public Class<ComponentView> getValueClass() {
            return ComponentView.class;
        }
    }
}
