package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Gets the device id, creating a random UUID when there is none. */
final class LoadIdAction implements PrefsEditor {
    // hidden constant: the key of the device id
    private static final String KEY = "";

    private final AtomicReference<Object> target;

    LoadIdAction(AtomicReference<Object> target) {
        this.target = target;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(KEY, id);
        }
        target.set(id);
    }
}
