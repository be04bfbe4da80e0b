package com.apptimize;

/** Drives a transport's state when its scheduler fires, and after a failed connection. */
interface StateListener {
    void onStateChanged();

    void onRetry();
}
