package com.apptimize;

import java.util.Locale;

/** The prefixes under which EventRecord.typeRegistry files each Feature. */
enum PrefixKind {
    ALPHA,
    BETA,
    GAMMA,
    DELTA,
    EPSILON;

    String getPrefix() {
        return name().toLowerCase(Locale.ROOT);
    }
}
