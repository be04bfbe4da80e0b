package com.apptimize;

import android.app.Activity;

/** Told when the app moves between foreground and background. */
public interface AppStateListener {
    void onEnteredBackground();

    void onEnteredForeground(Activity activity);
}
