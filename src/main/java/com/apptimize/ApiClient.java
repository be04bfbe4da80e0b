/*
 * Sends the device registration as a JSON POST to the server's /register path and reports the
 * outcome through a ResponseHandler, on the calling thread. Both connect and read time out after
 * 15 seconds, and the connection is disconnected whatever happens.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The server's HTTP API, under the server URL given to setup. Without a URL it makes no request. */
class ApiClient {
    static final int timeoutMillis = 15000;

    private final String baseUrl;

    ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Registers this device for the app, on the calling thread. */
    void registerDevice(String appKey, String guid, ResponseHandler<JSONObject> handler) {
        // onStart always comes first. onComplete follows only when there is no URL or there is a
        // request or JSON error; an error status goes to onError and a success to onResponse.
        handler.onStart();
        if (baseUrl == null) {
            handler.onComplete();
            return;
        }
        HttpURLConnection connection = null;
        try {
            DeviceUtils.setThreadStatsTag();
            byte[] body = new JSONObject().put("appKey", appKey).put("guid", guid).toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(baseUrl + "/register").openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Closing the output stream ends the request body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any 2xx passes: 204 / 100 is 2, while 301 gives 3 and goes to onError.
            if (connection.getResponseCode() / 100 != 2) {
                handler.onError(connection);
                return;
            }
            handler.onResponse(new JSONObject(readBody(connection.getInputStream())), connection);
        } catch (IOException | JSONException e) {
            handler.onComplete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream in 4096-byte chunks, closes it, and decodes the bytes as UTF-8.
     */
    static String readBody(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
