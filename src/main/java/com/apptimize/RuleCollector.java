package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the "rules": the keyed values ({@link VariantState}) that the branches ({@link TreeBranch}:
 * instant updates, winners) set where targeting admits the user, with the id of the branch that sets each
 * key, and the result entries the admitted items provide. A later value of a key replaces an earlier one.
 * (Driven by an AllowAllFilter, which walks the branches and passes over the bucketed part of the tree.)
 */
class RuleCollector extends AcceptAllFilter2 {
    /**
     * Key to the value that sets it; a later put for the same key replaces the earlier value.
     */
    private final Map<String, VariantState> rules;
    /**
     * Key to the id of the branch whose value is in rules; both maps are written together, so they
     * stay in step.
     */
    private final Map<String, Long> ruleKeys;
    private final List<ExperimentEntry> events;
    private final SdkContext settings;
    private ActionIdentityFilter identityFilter;
    private EnrollmentFilter enrollmentFilter;

    RuleCollector(Map<String, VariantState> rules, Map<String, Long> ruleKeys, List<ExperimentEntry> events, SdkContext settings) {
        this.rules = rules;
        this.ruleKeys = ruleKeys;
        this.events = events;
        this.settings = settings;
    }

    @Override
    public boolean acceptCrashEvent(VariantRef item) {
        // Both filters must be set through the static setters first, or this throws
        // NullPointerException.
        ActionFilter owner = this.identityFilter.current();
        // Only the items of a branch, and only where targeting does not exclude the user.
        if (!(owner instanceof TreeBranch) || this.enrollmentFilter.isEnabled()) {
            return true;
        }
        if (item instanceof VariantState) {
            VariantState state = (VariantState) item;
            this.rules.put(state.getKey(), state);
            this.ruleKeys.put(state.getKey(), ((TreeBranch) owner).getId());
        } else if (item instanceof ProviderItem) {
            ExperimentEntry entry = ((ProviderItem) item).getEntry();
            // Each entry is kept once, in first-seen order; contains compares with equals in a
            // linear scan.
            if (!this.events.contains(entry)) {
                this.events.add(entry);
            }
        }
        // Always true: the collector only records and never rejects an item.
        return true;
    }

    /**
     * Stores the filter and hands it back, so it can be set inline where it is built.
     */
    static ActionIdentityFilter setIdentityFilter(RuleCollector collector, ActionIdentityFilter identityFilter) {
        collector.identityFilter = identityFilter;
        return identityFilter;
    }

    static EnrollmentFilter setEnrollmentFilter(RuleCollector collector, EnrollmentFilter enrollmentFilter) {
        collector.enrollmentFilter = enrollmentFilter;
        return enrollmentFilter;
    }
}
