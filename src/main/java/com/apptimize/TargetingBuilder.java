package com.apptimize;

/** The walker of the targeting pass. */
class TargetingBuilder extends BaseSession {
    TargetingBuilder(final ConditionBuilder visitor) {
        super(visitor, null);
    }
}
