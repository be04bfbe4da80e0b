/*
 * Parses stored preference text as a Long; non-numeric text throws NumberFormatException.
 */
package com.apptimize;

final class LongPreferenceKey implements PreferenceKey<Long> {
    @Override
    public Long read(String stored) {
        return Long.valueOf(stored);
    }
}
