/*
 * Looks up one attribute's value by handing itself and an AtomicReference that starts at null to
 * an AttributeValueTask, running it through the runtime queue's runAndWait and then reading the
 * reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeValueReader extends ConfigVersion<Object> {
    final String attributeName;

    AttributeValueReader(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Object compute() {
        final AtomicReference<Object> result = new AtomicReference<>(null);
        Apptimize.runtime.getQueue().runAndWait(new AttributeValueTask(this, result));
        return result.get();
    }
}
