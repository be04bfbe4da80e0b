package com.apptimize;

/** The sampling tier of this device for the native hooks: a stored value and the fraction of devices sampled into it. */
enum SamplingTier {
    UNSET(-1, 0.0),
    DISABLED(0, 0.0),
    ENABLED(1, 1.0),
    TRACKED(2, 0.0),
    EXCLUDED(3, 0.0),
    NOT_SAMPLED(4, 0.0);

    private final int value;
    private final double fraction;

    SamplingTier(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
