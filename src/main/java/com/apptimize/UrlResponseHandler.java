/*
 * Performs one HTTP load for the owning UrlCallbackTask and reports to its callback through
 * onLoaded with status and body, or onFailed for an IOException.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads a task's URL and hands the status and body to its callback. Without a server URL it loads nothing. */
class UrlResponseHandler extends Task {
    final UrlCallbackTask owner;

    UrlResponseHandler(UrlCallbackTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // Thrown into the catch below, so a missing base reaches onFailed the same way a
            // network error does.
            if (owner.owner.baseUrl == null) {
                throw new IOException("No server URL");
            }
            DeviceUtils.setThreadStatsTag();
            connection = (HttpURLConnection) new URL(new URL(owner.owner.baseUrl), owner.url).openConnection();
            connection.setConnectTimeout(ApiClient.timeoutMillis);
            connection.setReadTimeout(ApiClient.timeoutMillis);
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null; that
            // case passes an empty body.
            InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            owner.callback.onLoaded(owner.url, status, body == null ? "" : ApiClient.readBody(body));
        } catch (IOException e) {
            owner.callback.onFailed(owner.url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
