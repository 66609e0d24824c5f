/*
 * Builds the metadata state flags from the runtime's current experiment state and stores them in
 * the shared atomic reference passed in at construction. The runtime is read on each run, so each
 * run reflects the state at that moment.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads what the runtime knows of its metadata: whether a result is there, whether it carries overrides.
 */
final class MetadataFlagsTask extends CallCounter {
    final MetadataFlagsReader reader;
    final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result;

    MetadataFlagsTask(MetadataFlagsReader reader, AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentState state = Apptimize.runtime.getState();
        // Starts empty, so a null state gives an empty set rather than null; the reference is set
        // on every run.
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);
        if (state != null) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.METADATA_AVAILABLE);
            // OVERRIDDEN is only ever added together with AVAILABLE, and only when the state
            // reports itself enabled.
            if (state.isEnabled()) {
                flags.add(Apptimize.ApptimizeMetadataStateFlags.METADATA_OVERRIDDEN);
            }
        }
        result.set(flags);
    }
}
