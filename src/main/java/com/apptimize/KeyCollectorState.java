package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys of the enabled settings (and, when ids were given, of the selected variants). */
class KeyCollectorState extends AcceptAllFilter {
    final Set<String> keys = new HashSet<>();
    IdSetFilter idSetFilter;
    SettingsResolver settingsResolver;

    @Override
    public boolean accept(final DebugFlags node) {
        if (this.settingsResolver.isEnabled() && (!this.idSetFilter.hasIds() || this.idSetFilter.evaluate())) {
            this.keys.add(node.getKey());
        }
        return true;
    }
}
