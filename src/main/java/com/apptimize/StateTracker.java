/*
 * Tracks experiment state and variant keys while a tree of events is filtered. It writes results
 * into maps, sets and lists supplied by its caller. Exposure events store a SavedState for each
 * experiment in newStates, building it from the oldStates entry when one exists. Crash events
 * register a variant's key under the experiment currently reported by currentSource, and log and
 * count duplicate keys. setEnabledFlag and setCurrentSource must both be called before events
 * arrive, because the accept methods dereference those fields.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class StateTracker extends AcceptAllFilter2 {
    private final Set<Long> changedIds;
    /**
     * Variant per key; a later variant with the same key replaces the earlier one.
     */
    private final Map<String, VariantState> entriesByKey;
    private EnrollmentStateFilter enabledFlag;
    private final ParseContext parseContext;
    private final List<ExperimentEntry> listeners;
    /**
     * Id of the experiment that last registered each key.
     */
    private final Map<String, Long> keyOwners;
    private final Map<Long, SavedState> newStates;
    private final Map<Long, SavedState> oldStates;
    private ExperimentIdentityFilter currentSource = null;
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[6];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        lookupStrings = strings;
    }

    // Reverses the XOR mask applied to the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public StateTracker(Map<Long, SavedState> oldStates, Map<Long, SavedState> newStates, Set<Long> changedIds, Map<String, VariantState> entriesByKey, Map<String, Long> keyOwners, List<ExperimentEntry> listeners, ParseContext parseContext) {
        this.oldStates = oldStates;
        this.newStates = newStates;
        this.changedIds = changedIds;
        this.entriesByKey = entriesByKey;
        this.keyOwners = keyOwners;
        this.listeners = listeners;
        this.parseContext = parseContext;
    }

    private void recordState(ExperimentData experimentData) {
        // When Guard.mode is nonzero, the state built from the previous one is replaced by a fresh
        // one. Either way the id is marked as changed.
        SavedState previous = this.oldStates.get(experimentData.getId());
        SavedState state;
        if (previous != null) {
            state = SavedState.fromPrevious(experimentData, previous);
            if (Guard.mode != 0) {
                state = SavedState.create(experimentData);
            }
        }
        else {
            state = SavedState.create(experimentData);
        }
        this.newStates.put(experimentData.getId(), state);
        this.changedIds.add(experimentData.getId());
    }

    private void trackEntry(ExperimentData experimentData, VariantRef variantRef) {
        int mode = Guard.mode;
        // Only VariantState items carry keys, so only they take part in the duplicate checks.
        if (variantRef instanceof VariantState) {
            VariantState variantState = (VariantState) variantRef;
            String key = variantState.getKey();
            duplicateChecks : {
                // A key seen earlier in this pass triggers a warning, worded differently for a
                // ReplaceItem, and a DUPLICATE_KEY event. With mode zero the owner check is then
                // skipped.
                if (this.entriesByKey.containsKey(key)) {
                    warning : {
                        if (variantState instanceof ReplaceItem) {
                            ApptimizeLog.warningTagged(LogContext.VARIANTS, lookupStrings[0] + VariantRef.formatKey(key));
                            if (mode == 0) {
                                break warning;
                            }
                        }
                        ApptimizeLog.warningTagged(LogContext.VARIANTS, lookupStrings[3] + VariantRef.formatKey(key));
                    }
                    this.parseContext.getEventReporter().trackEvent(EventType.DUPLICATE_KEY);
                    if (mode == 0) {
                        break duplicateChecks;
                    }
                }
                // A key not yet seen here but already owned by some experiment is only logged at
                // info level.
                if (this.keyOwners.containsKey(key)) {
                    if (variantState instanceof ReplaceItem) {
                        ApptimizeLog.infoTagged(LogContext.VARIANTS, lookupStrings[5] + VariantRef.formatKey(key) + lookupStrings[1]);
                        if (mode == 0) {
                            break duplicateChecks;
                        }
                    }
                    ApptimizeLog.infoTagged(LogContext.VARIANTS, lookupStrings[4] + VariantRef.formatKey(key) + lookupStrings[2]);
                }
            }
            // Stored even when it duplicates a key, so the last variant and its experiment id
            // overwrite earlier ones.
            this.entriesByKey.put(key, variantState);
            this.keyOwners.put(key, experimentData.getId());
            // With mode zero a VariantState never reaches the ProviderItem check below.
            if (mode == 0) {
                return;
            }
        }
        if (variantRef instanceof ProviderItem) {
            this.listeners.add(((ProviderItem) variantRef).getEntry());
        }
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData experimentData) {
        // State is recorded only while the enabled flag is true.
        if (this.enabledFlag.current().booleanValue()) {
            recordState(experimentData);
        }
        return true;
    }

    @Override
    public boolean acceptCrashEvent(VariantRef variantRef) {
        // A variant is tracked only when an experiment is current and tracking is enabled. The
        // result always comes from the parent filter.
        if (currentSource.getCurrent() != null && this.enabledFlag.current().booleanValue()) {
            trackEntry(currentSource.getCurrent(), variantRef);
        }
        return super.acceptCrashEvent(variantRef);
    }

    static ExperimentIdentityFilter setCurrentSource(StateTracker tracker, ExperimentIdentityFilter source) {
        tracker.currentSource = source;
        return source;
    }

    static EnrollmentStateFilter setEnabledFlag(StateTracker tracker, EnrollmentStateFilter flag) {
        tracker.enabledFlag = flag;
        return flag;
    }
}
