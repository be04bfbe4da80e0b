/*
 * Builds one trimmed frame from a screenshot and view hierarchy and sends it through the editor
 * session, numbering frames from the session's frameCount.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/** @exclude */
class CaptureFrameTask extends Task {

    final EditorSession tracker;

    final Bitmap shotBitmap;

    final JSONArray viewHierarchy;

    CaptureFrameTask(EditorSession tracker,
                     Bitmap shotBitmap,
                     JSONArray viewHierarchy) {
        this.tracker = tracker;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = viewHierarchy;    }

    @Override
    public void run() {
        try {
            // The next number is stored only after a successful send: frameCount 4 gives frame 5,
            // and frameCount stays 4 if trimmedFrame returns null.
            int sequenceNumber = this.tracker.frameCount + 1;

            JSONObject frame = EditorSession.trimmedFrame(this.tracker,
                    this.shotBitmap,
                    this.tracker.screenName,
                    sequenceNumber,
                    this.viewHierarchy);

            if (frame == null) {
                return;
            }

            EditorSession.sendFrame(this.tracker, frame);

            this.tracker.frameCount = sequenceNumber;
        } catch (CaptureException e) {
            // A CaptureException leaves frameCount unchanged and asks the retry handler to run
            // again later, with a delay argument of 200L.
            this.tracker.retryHandler.requestRunLater(200L);
        }
    }

}
