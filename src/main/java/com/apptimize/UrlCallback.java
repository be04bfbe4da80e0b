package com.apptimize;

import java.io.IOException;

/** Gets the outcome of a URL load. */
interface UrlCallback {
    void onLoaded(String url, int status, String body);

    void onFailed(String url, IOException error);
}
