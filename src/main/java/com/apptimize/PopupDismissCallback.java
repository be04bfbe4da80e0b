/*
 * When the activity callback runs, it removes the popup's screen key from the owner's screen map
 * and only then flushes the owner's pending work, so the flush no longer sees that popup.
 */
package com.apptimize;

import android.app.Activity;

class PopupDismissCallback extends ActivityCallback {
    final ViewTracker owner;
    final ScreenKey popup;

    PopupDismissCallback(ViewTracker owner, ScreenKey popup) {
        this.owner = owner;
        this.popup = popup;
    }

    @Override
    public void onActivity(Activity activity) {
        owner.screenMap.removePopup(popup);
        owner.flushPending();
    }
}
