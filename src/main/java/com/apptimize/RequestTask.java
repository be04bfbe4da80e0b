package com.apptimize;

/** Completes a request for an image that came in over the bridge. */
class RequestTask extends Task {
    RequestTask(ImageCache owner) {
    }

    @Override
    public void run() {
        Logger.debugAltTag(ImageCache.tag, "Requested image ready");
    }
}
