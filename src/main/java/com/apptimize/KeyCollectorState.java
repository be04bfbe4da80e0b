package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys of the enabled settings (and, when ids were given, of the selected variants). */
class KeyCollectorState extends AcceptAllFilter {
    private final Set<String> keys = new HashSet<>();
    private IdSetFilter idSetFilter;
    private SettingsResolver settingsResolver;

    @Override
    public boolean accept(final DebugFlags node) {
        if (this.settingsResolver.isEnabled() && (!this.idSetFilter.hasIds() || this.idSetFilter.evaluate())) {
            this.keys.add(node.getKey());
        }
        return true;
    }

    static IdSetFilter _access$602(final KeyCollectorState state, final IdSetFilter idSetFilter) {
        state.idSetFilter = idSetFilter;
        return idSetFilter;
    }

    static SettingsResolver _access$702(final KeyCollectorState state, final SettingsResolver settingsResolver) {
        state.settingsResolver = settingsResolver;
        return settingsResolver;
    }

    static Set<String> _access$800(final KeyCollectorState state) {
        return state.keys;
    }
}
