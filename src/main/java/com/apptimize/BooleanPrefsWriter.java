/*
 * Stages one boolean preference: apply puts the stored key and value on the editor it receives,
 * and does not itself commit or apply that editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefsWriter implements PrefsEditor {

    final PrefsStore store;
    final String key;
    final boolean value;

    BooleanPrefsWriter(PrefsStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor edit) {
        edit.putBoolean(key, value);
    }
}
