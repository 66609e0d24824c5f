package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A leaf item of a variant (see {@link ConfigEntity#getItems()}); the only kind is {@link VariantRef}.
 */
public abstract class CrashEvent implements Message2 {
    @Override
    public List<Message2> getChildren() {
        // Items are leaves, so this is always empty and immutable.
        return Collections.emptyList();
    }
}
