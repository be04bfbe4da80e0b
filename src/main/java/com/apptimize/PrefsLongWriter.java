/*
 * Stores one fixed long under one fixed key: apply ignores the preferences it is given and only
 * calls putLong on the editor, so committing the edit is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PrefsLongWriter implements PrefsEditor {

    final String key;
    final long value;
    final PrefsStore store;

    PrefsLongWriter (PrefsStore store, String key, long value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
