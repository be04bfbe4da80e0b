package com.apptimize;

/** A screen frame could not be captured; the capture is retried. */
class CaptureException extends Exception {
    CaptureException(String message) {
        super(message);
    }

    CaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
