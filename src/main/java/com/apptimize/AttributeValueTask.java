package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the custom attribute of the reader's name from the runtime's session container.
 */
final class AttributeValueTask extends CallCounter {
    final AttributeValueReader reader;
    final AtomicReference<Object> result;

    AttributeValueTask(AttributeValueReader reader, AtomicReference<Object> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        Holder holder = Apptimize.runtime.getHolder();
        if (holder != null) {
            result.set(holder.getCustomAttributes().get(reader.attributeName));
        }
    }
}
