/*
 * Buffers structured log lines in a static bounded queue and flushes them through a remote
 * messenger. configure and setMessenger set shared static state. report(level, tag, message,
 * error) filters each line by the settings and enqueues it. report() drains the queue and sends
 * each line outside the class lock.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Queues log lines for the server, when the settings ask for remote logs, and sends them. */
final class LogReporter {
    /**
     * Queue capacity: once 100 lines are waiting, the oldest is dropped before each new one is
     * added, so the 101st report evicts the first.
     */
    private static final int LIMIT = 100;
    private static final ArrayDeque<JSONObject> queue = new ArrayDeque<JSONObject>();
    private static ConfigContext.LogSettings settings;
    private static RemoteMessenger messenger;

    private LogReporter() {
    }

    static synchronized void configure(ConfigContext.LogSettings logSettings) {
        settings = logSettings;
    }

    /** The messenger that report() sends through. */
    static synchronized void setMessenger(RemoteMessenger remoteMessenger) {
        messenger = remoteMessenger;
    }

    static synchronized void report(String level, String tag, String message, Throwable error) {
        // Nothing is queued until configure has supplied settings, nor when they are disabled or
        // reject this level.
        if (settings == null || !settings.isEnabled() || !settings.accepts(level)) {
            return;
        }
        JSONObject line = new JSONObject();
        try {
            line.put("level", level);
            line.put("tag", tag);
            line.put("message", message);
            if (error != null) {
                line.put("stack", FileIO.stackTrace(error));
            }
        } catch (JSONException e) {
            return;
        }
        if (queue.size() == LIMIT) {
            queue.removeFirst();
        }
        queue.addLast(line);
    }

    /** Sends the queued lines. */
    static void report() {
        RemoteMessenger target;
        List<JSONObject> lines;
        // The messenger and a copy of the queue are taken under the class lock and sent unlocked,
        // so lines reported meanwhile land in the emptied queue. With no messenger, the queue is
        // left intact.
        synchronized (LogReporter.class) {
            target = messenger;
            if (target == null) {
                return;
            }
            lines = new ArrayList<JSONObject>(queue);
            queue.clear();
        }
        for (JSONObject line : lines) {
            target.sendOrQueue(line);
        }
    }
}
