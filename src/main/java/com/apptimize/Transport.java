package com.apptimize;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The transport: keeps one live connection to the server up while it is wanted, retries when the connection drops,
 * and keeps it alive. State changes run on its timer (StateCallback); the state is guarded by this object.
 */
final class Transport {
    static final String logTag = Transport.class.getSimpleName();
    private static final long keepAliveMillis = 30000;
    private static final Timer timer = new Timer(logTag, true);

    private final String name;
    private final ConnectionFactory factory;
    final TransportCallback callback;
    private final StateListener listener = new StateCallback(this);
    final Scheduler scheduler = new Scheduler();
    TransportState state;
    KeepAliveTask pendingKeepAlive;
    private SocketConnection conn;
    private volatile Thread reader;

    Transport(String name, ConnectionFactory factory, TransportCallback callback, ConfigContext config) {
        this.name = name;
        this.factory = factory;
        this.callback = callback;
    }

    /** Runs the state callback once after a delay in seconds; a newer request replaces an older one. */
    final class Scheduler {
        private TimerTask pending;

        synchronized void schedule(long delaySeconds) {
            if (pending != null) {
                pending.cancel();
            }
            pending = new TimerTask() {
                @Override
                public void run() {
                    SafeRunner.run(logTag, listener::onStateChanged);
                }
            };
            timer.schedule(pending, delaySeconds * 1000);
        }
    }

    /** Asks for a connection; without a server URL there is none. */
    synchronized void schedule() {
        if (callback.getUri() == null) {
            return;
        }
        if (state == null) {
            state = TransportState.PENDING;
            scheduler.schedule(0);
        } else if (state == TransportState.STOPPING) {
            state = TransportState.PENDING;
        }
    }

    /** Asks for the connection to be closed; does not wait. */
    synchronized void cancel() {
        if (state == null) {
            return;
        }
        if (conn == null) {
            state = null;
            return;
        }
        state = TransportState.STOPPING;
        scheduler.schedule(0);
    }

    /** Opens a new connection on its own thread; called holding this monitor. */
    void start() {
        if (conn != null) {
            conn.close();
        }
        conn = factory.create(callback.getUri(), this);
        Thread thread = new Thread(new ConnectLoopTask(conn), logTag);
        thread.setDaemon(true);
        reader = thread;
        thread.start();
    }

    /** Closes the connection; called holding this monitor. */
    void stop() {
        state = null;
        cancelKeepAlive();
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }

    void onOpen(SocketConnection connection) {
        synchronized (this) {
            if (connection != conn || state != TransportState.RUNNING) {
                return;
            }
            state = TransportState.ACTIVE;
        }
        callback.onOpen();
        MainThread.post(logTag, new StateCheckTask(this));
    }

    void scheduleReconnect(long delay, String reason) {
        if (Thread.currentThread() == reader) {
            sessionEnded();
        }
    }

    void onError(Exception e) {
        if (Thread.currentThread() == reader) {
            sessionEnded();
            return;
        }
        Logger.debugRemoteThrowable(logTag, "Write failed", e);
        dropConnection();
    }

    /** The current session's read loop ended: unless it was closed on purpose, try again after a while. */
    private void sessionEnded() {
        callback.onClosed();
        synchronized (this) {
            if (state != TransportState.RUNNING && state != TransportState.ACTIVE) {
                return;
            }
            conn.close();
            conn = null;
            cancelKeepAlive();
            state = TransportState.PENDING;
            listener.onRetry();
        }
    }

    /** The session is out of step: drop the connection; its read loop then ends it and a new one is made. */
    synchronized void dropConnection() {
        if (conn != null) {
            conn.close();
        }
    }

    /** Schedules the next keep-alive. */
    synchronized void scheduleKeepAlive() {
        cancelKeepAlive();
        pendingKeepAlive = new KeepAliveTask(this);
        timer.schedule(pendingKeepAlive, keepAliveMillis);
    }

    private void cancelKeepAlive() {
        if (pendingKeepAlive != null) {
            pendingKeepAlive.cancel();
            pendingKeepAlive = null;
        }
    }

    /** Keeps the connection alive: a ping, and the next one scheduled. */
    synchronized void keepAlive() {
        if (state != TransportState.ACTIVE) {
            return;
        }
        conn.ping();
        scheduleKeepAlive();
    }

    synchronized boolean isReady() {
        return state == TransportState.ACTIVE;
    }

    String getId() {
        return name;
    }

    /** Sends a message when connected; otherwise it is dropped. */
    synchronized void send(JSONObject message) {
        if (state != TransportState.ACTIVE) {
            Logger.debugRemote(logTag, "Not connected, dropped: " + message);
            return;
        }
        conn.send(message.toString());
    }
}
