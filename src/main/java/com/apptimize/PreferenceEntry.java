package com.apptimize;

/** A registered preference: the codec of its stored text and the component value it persists. */
final class PreferenceEntry<T> {
    PreferenceKey<T> reader;
    PreferenceReader<T> preference;
}
