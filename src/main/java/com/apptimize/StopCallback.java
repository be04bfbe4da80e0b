/*
 * When the activity callback runs, it captures the delivered activity through
 * EditorSession.capture for the owning editor session.
 */
package com.apptimize;

import android.app.Activity;

class StopCallback extends ActivityCallback {
    final EditorSession owner;

    StopCallback(EditorSession owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        EditorSession.capture(owner, activity);
    }
}
