package com.apptimize;

import java.util.concurrent.Executor;

/** Loads URLs (relative ones against the server URL) in the background and calls back. */
class UrlLoadHandler {
    static final String tag = UrlLoadHandler.class.getSimpleName();

    final String baseUrl;
    private final Executor executor;

    UrlLoadHandler(String baseUrl, Executor executor) {
        this.baseUrl = baseUrl;
        this.executor = executor;
    }

    void load(String url, UrlCallback callback) {
        executor.execute(new UrlCallbackTask(this, url, callback));
    }
}
