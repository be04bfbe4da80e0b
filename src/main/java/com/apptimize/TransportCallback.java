package com.apptimize;

import android.net.Uri;

import java.net.URI;

import org.json.JSONObject;

/** The messenger's side of its transport: where to connect, and what to do with what the connection brings. */
final class TransportCallback {
    final RemoteMessenger messenger;

    TransportCallback(RemoteMessenger messenger) {
        this.messenger = messenger;
    }

    /** The server URL with the app's key and environment; null without a server URL. */
    URI getUri() {
        if (messenger.endpoint == null) {
            return null;
        }
        String query = "?apiKey=" + Uri.encode(messenger.apiKey);
        if (messenger.environment != null) {
            query += "&environment=" + Uri.encode(messenger.environment);
        }
        return URI.create(messenger.endpoint + query);
    }

    /** The connection is up: tell the server the variables (what was sent before is dropped). */
    void onOpen() {
        messenger.sendVariables();
    }

    /** Hands a message to the listeners, then to the messenger's dispatch. */
    void onMessage(JSONObject message) {
        try {
            for (DataListener listener : messenger.listeners) {
                listener.onMessage(message);
            }
            messenger.handleMessage(message, messenger.context);
        } catch (RuntimeException e) {
            Logger.warningRemoteThrowable(RemoteMessenger.logTag, "Message failed: " + message, e);
        }
    }

    void onClosed() {
        messenger.setConnected(false);
    }
}
