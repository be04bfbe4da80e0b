package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Decides the sampled conditions of a config for this device; the results feed the rules as flags. */
class Sampler {
    private final String clientId;
    private final Map<String, Boolean> samples = new HashMap<>();

    Sampler(final String clientId) {
        this.clientId = clientId;
    }

    /** A condition is on when its rules hold and, if it has a sample rate, the device's stable draw falls within it. */
    synchronized void sample(final List<ConditionConfig> conditions, final EvaluationContext context) {
        for (final ConditionConfig condition : conditions) {
            final Double rate = condition.getSampleRate();
            this.samples.put(condition.getKey(), holds(condition, context)
                    && (rate == null || FlagSource.draw(this.clientId, condition.getKey()) < rate));
        }
    }

    synchronized Map<String, Boolean> getSamples() {
        return Collections.unmodifiableMap(new HashMap<>(this.samples));
    }

    /** Any audience rule matching is enough; otherwise all targeting rules must match. */
    private static boolean holds(final ConditionConfig condition, final EvaluationContext context) {
        for (final TargetingRule rule : condition.getAudienceRules()) {
            if (Boolean.TRUE.equals(rule.evaluate(context))) {
                return true;
            }
        }
        if (condition.getTargetingRules() != null) {
            for (final TargetingRule rule : condition.getTargetingRules()) {
                if (!Boolean.TRUE.equals(rule.evaluate(context))) {
                    return false;
                }
            }
        }
        return true;
    }
}
