/*
 * Carries an activity, screenshot and view hierarchy to EditorSession.sendFullFrame when run,
 * always passing false as the final argument. Unlike CaptureFrameTask, this task keeps no frame
 * number and does no retry.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

/** @exclude */
class CaptureUploadTask extends Task {

    final EditorSession tracker;

    final Activity activity;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    CaptureUploadTask(EditorSession tracker,
                      Activity activity,
                      Bitmap shotBitmap,
                      JSONArray viewHierarchy) {
        this.tracker = tracker;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;    }

    @Override
    public void run() {
        EditorSession.sendFullFrame(this.tracker,
                this.activity,
                this.shotBitmap,
                this.viewHierarchy,
                false);
    }

}
