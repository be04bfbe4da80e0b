/*
 * An immutable bundle of variant data keyed by variant id, a list of loose items and a stamp. Both
 * collections are copied into unmodifiable wrappers, so edits made to the inputs after
 * construction do not show through.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Variant data per variant id plus loose items; ConfigStore publishes the active and remaining ones. */
final class ConfigUpdate {
    private final Map<Long, VariantData> variants;
    private final List<VariantData> items;
    private final long stamp;

    ConfigUpdate(final Map<Long, VariantData> variants, final List<VariantData> items, final long stamp) {
        // A null map or list throws NullPointerException here.
        this.variants = Collections.unmodifiableMap(new HashMap<>(variants));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.stamp = stamp;
    }

    Map<Long, VariantData> getVariants() {
        return this.variants;
    }

    List<VariantData> getItems() {
        return this.items;
    }
}
