package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * The image loader's drawable lookup for applying visual changes: each image URI maps to the drawable
 * loaded for it, each loaded drawable back to its URI.
 */
class ImageConfigContext implements ConfigContext {
    /**
     * The lookups read the owner's maps directly, so loads made after this context was built are
     * seen.
     */
    final TextUtils2 owner;

    ImageConfigContext(TextUtils2 owner) {
        this.owner = owner;
    }

    @Override
    public Resources getResources() {
        return owner.getResources();
    }

    @Override
    public URI getUri(Drawable drawable) {
        // Null for a drawable that did not come from the owner's loads.
        return owner.uriByDrawable.get(drawable);
    }

    /** The drawable loaded for the URI, or null when it has not been loaded (see TextUtils2.load / isCached). */
    @Override
    public Drawable loadDrawable(URI uri) {
        return owner.drawableCache.get(uri);
    }

    /** The loaded drawables stay cached for the next application; nothing to give back. */
    @Override
    public void release(Drawable drawable) {
    }
}
