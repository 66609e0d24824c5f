/*
 * Builds a map from the runtime's current experiment state: each branch with a computed label maps
 * to the keys of the extra variants it contains. The map is published through the shared
 * AtomicReference.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Lists the instant updates and winners the runtime's latest result applies (by branch label, with the
 * keys of the values each sets); null while there is no result.
 */
final class InstantUpdateMapTask extends CallCounter {
    final InstantUpdateMapReader reader;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result;

    InstantUpdateMapTask(InstantUpdateMapReader reader, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result) {
        this.reader = reader;
        this.result = result;
    }

    @Override
    public void run() {
        ExperimentState state = Apptimize.runtime.getState();
        // With no state the reference is left as it was, which is null if nothing set it before.
        if (state == null) {
            return;
        }
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> updates = new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();
        ExperimentTree tree = state.getRootNode();
        // A missing tree still publishes an empty map, unlike a missing state.
        if (tree != null) {
            Set<String> labels = state.computeLabels();
            for (TreeBranch branch : tree.getBranches()) {
                // Skips branches whose label computeLabels did not return, and branches with no
                // variant list, which the contains check below would dereference.
                if (!labels.contains(branch.getLabel()) || branch.getVariants() == null) {
                    continue;
                }
                Set<String> keys = new HashSet<String>();
                // Example: extra variants with keys a and b, of which only a's is in this branch's
                // list, give the entry label -> {a}; repeated keys collapse in the set.
                for (VariantState variant : state.getExtraVariants().values()) {
                    if (branch.getVariants().contains(variant)) {
                        keys.add(variant.getKey());
                    }
                }
                updates.put(branch.getLabel(), new ApptimizeInstantUpdateOrWinnerInfo(branch.getLabel(), keys));
            }
        }
        result.set(updates);
    }
}
