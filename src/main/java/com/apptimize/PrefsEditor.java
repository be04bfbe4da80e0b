package com.apptimize;

import android.content.SharedPreferences;

/** A change to the SDK's settings, applied by PrefsStore.register under its lock. */
public interface PrefsEditor {
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);
}
