/*
 * Gathers experiment keys from exposure events into a HashSet, so duplicate keys are stored once.
 * The static setters must supply policy and sampler before the first event, because
 * acceptExposureEvent dereferences both. getSeenKeys returns the live set.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class KeyCollector extends AcceptAllFilter2 {
    private EnrollmentFilter sampler;
    private final Set<String> seenKeys = new HashSet<>();
    private SetMembershipFilter policy;

    public KeyCollector() {
    }

    @Override
    public boolean acceptExposureEvent(ExperimentData experimentData) {
        // When the policy holds ids but is disabled, the key is skipped. When it is enabled the
        // key is added, and with Guard.mode zero the sampler is not consulted.
        if (this.policy.hasIds()) {
            if (!this.policy.isEnabled()) {
                return true;
            }
            this.seenKeys.add(experimentData.getKey());
            if (Guard.mode == 0) {
                return true;
            }
        }
        // A key is also added whenever the sampler reports disabled.
        if (!this.sampler.isEnabled()) {
            this.seenKeys.add(experimentData.getKey());
        }
        return true;
    }

    static SetMembershipFilter setPolicy(KeyCollector collector, SetMembershipFilter policy) {
        collector.policy = policy;
        return policy;
    }

    static EnrollmentFilter setSampler(KeyCollector collector, EnrollmentFilter sampler) {
        collector.sampler = sampler;
        return sampler;
    }

    static Set<String> getSeenKeys(KeyCollector collector) {
        return collector.seenKeys;
    }
}
