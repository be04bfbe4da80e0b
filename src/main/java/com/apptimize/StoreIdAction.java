package com.apptimize;

import android.content.SharedPreferences;

/** Stores the customer user id, or removes it when null. */
final class StoreIdAction implements PrefsEditor {
    // hidden constant: the key of the customer user id
    private static final String KEY = "";

    private final String value;

    StoreIdAction(String value) {
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        if (value == null) {
            editor.remove(KEY);
        } else {
            editor.putString(KEY, value);
        }
    }
}
