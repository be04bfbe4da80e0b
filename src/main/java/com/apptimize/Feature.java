package com.apptimize;

import java.util.Locale;

/**
 * An SDK feature / tracking integration; CORE is always on.
 */
public enum Feature {
    CORE,
    ALPHA,
    BETA,
    GAMMA,
    DELTA,
    EPSILON,
    ZETA,
    ETA,
    THETA,
    IOTA,
    KAPPA;

    /** Wire name of the feature. */
    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
