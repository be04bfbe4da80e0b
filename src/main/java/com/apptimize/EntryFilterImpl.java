package com.apptimize;

import java.util.Map;

/**
 * Default filter: every entry that holds a value.
 */
class EntryFilterImpl implements EntryFilter {
    @Override
    public boolean matches(Map.Entry<String, Object> entry) {
        return entry.getValue() != null;
    }
}
