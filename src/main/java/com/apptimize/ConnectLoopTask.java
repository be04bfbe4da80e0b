/*
 * Runs one connection session and turns its failure into the next transport step. Socket,
 * stream-end and TLS failures schedule a reconnect, while any other exception goes to the
 * transport's onError. Log messages and reconnect reasons are taken from the lookupKeys table by
 * index.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

/** @exclude */
class ConnectLoopTask extends Task {

    final SocketConnection connection;

    /**
     * Read by position: index 0 is the message for the outer fallback log, and indices 1 to 8 pair
     * with the failure branches in run.
     */
    private static final String[] lookupKeys = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    ConnectLoopTask(SocketConnection connection) {
        this.connection = connection;
    }

    // Reverses the XOR encoding of the embedded strings.
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index modulo 5, so index 7 gives 7 % 5 = 2
        // and key 4. XOR is its own inverse, and intern makes equal results share one String
        // instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            try {
                // Any exception thrown here is sorted by the handlers below; a normal return ends
                // the task without scheduling a reconnect.
                this.connection.runSession();
            } catch (ConnectException e) {
                // ConnectException has to be caught before SocketException, its superclass, and
                // this branch reconnects without logging.
                this.connection.transport.scheduleReconnect(0, lookupKeys[7]);
            } catch (SocketException e) {
                Logger.debugRemoteThrowable(SocketConnection.tag, lookupKeys[8], e);
                this.connection.transport.scheduleReconnect(0, lookupKeys[2]);
            } catch (EOFException e) {
                Logger.debugRemote(SocketConnection.tag, lookupKeys[1]);
                this.connection.transport.scheduleReconnect(0, lookupKeys[4]);
            } catch (SSLException e) {
                Logger.debugRemoteThrowable(SocketConnection.tag, lookupKeys[3], e);
                this.connection.transport.scheduleReconnect(0, lookupKeys[6]);
            } catch (Exception e) {
                Logger.debugRemoteThrowable(SocketConnection.tag, lookupKeys[5], e);
                // Every other exception, RuntimeException included, lands here and is passed to
                // onError instead of scheduling a reconnect.
                this.connection.transport.onError(e);
            }
        } catch (RuntimeException e) {
            // The inner catch already takes every Exception from runSession, so this handler only
            // sees RuntimeExceptions thrown by the logging or transport calls inside those
            // branches.
            Logger.errorAltTagRemoteThrowable(SocketConnection.tag, lookupKeys[0], e);
        }
    }

}
