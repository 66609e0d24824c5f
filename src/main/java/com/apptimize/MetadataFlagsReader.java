/*
 * Reads the current metadata state flags by running a MetadataFlagsTask through the runtime
 * queue's runAndWait.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

final class MetadataFlagsReader extends ConfigVersion<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> {
    MetadataFlagsReader() {}

    @Override
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> compute() {
        // Seeded with an empty set, so no flags are reported unless the task stores a different
        // set.
        final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result = new AtomicReference<>(EnumSet.<Apptimize.ApptimizeMetadataStateFlags>noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
        Apptimize.runtime.getQueue().runAndWait(new MetadataFlagsTask(this, result));
        return result.get();
    }
}
