package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects, whatever the bucketing, the keyed values ({@link VariantState}) of every variant whose
 * targeting admits the user, with the id of the variant that sets each key, and the result entries
 * the admitted items provide. A later value of a key replaces an earlier one.
 */
class RuleCollector extends AcceptAllFilter2 {
    private final Map<String, VariantState> rules;
    private final Map<String, Long> ruleKeys;
    private final List<ExperimentEntry> events;
    private final SdkContext settings;
    private ConfigEntityIdentityFilter identityFilter;
    private EnrollmentFilter enrollmentFilter;

    RuleCollector(Map<String, VariantState> rules, Map<String, Long> ruleKeys, List<ExperimentEntry> events, SdkContext settings) {
        this.rules = rules;
        this.ruleKeys = ruleKeys;
        this.events = events;
        this.settings = settings;
    }

    @Override
    public boolean acceptCrashEvent(VariantRef item) {
        ConfigEntity owner = this.identityFilter.current();
        // Only the items of a variant, and only where targeting does not exclude the user.
        if (owner == null || this.enrollmentFilter.isEnabled()) {
            return true;
        }
        if (item instanceof VariantState) {
            VariantState state = (VariantState) item;
            this.rules.put(state.getKey(), state);
            this.ruleKeys.put(state.getKey(), owner.getId());
        } else if (item instanceof ProviderItem) {
            ExperimentEntry entry = ((ProviderItem) item).getListener();
            if (!this.events.contains(entry)) {
                this.events.add(entry);
            }
        }
        return true;
    }

    static ConfigEntityIdentityFilter setIdentityFilter(RuleCollector collector, ConfigEntityIdentityFilter identityFilter) {
        collector.identityFilter = identityFilter;
        return identityFilter;
    }

    static EnrollmentFilter setEnrollmentFilter(RuleCollector collector, EnrollmentFilter enrollmentFilter) {
        collector.enrollmentFilter = enrollmentFilter;
        return enrollmentFilter;
    }
}
