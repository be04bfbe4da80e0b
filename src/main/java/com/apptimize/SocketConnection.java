/*
 * Runs one WebSocket session. runSession connects (over TLS when the scheme needs it), sends the
 * upgrade request and requires a 101 reply. It then reads frames forever, passing text frames as
 * JSON to the transport's callback and answering pings and closes itself. send and ping hand
 * masked frames to one shared writer thread. The socket field and the closed flag link runSession
 * to close() under writeLock, so a close at any point ends the session.
 */
package com.apptimize;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live session with the server: a WebSocket (RFC 6455) over a plain socket, or TLS for https/wss URLs, carrying
 * one JSON object per text frame. Frames go out whole, in order, on a writer thread; the read loop runs in runSession.
 */
class SocketConnection {
    static final String tag = SocketConnection.class.getSimpleName();
    private static final int timeoutMillis = 15000;
    private static final SecureRandom random = new SecureRandom();
    /**
     * One daemon thread serves all connections, so queued frames go out in order and never keep
     * the process alive.
     */
    private static final Executor writer = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, tag);
        thread.setDaemon(true);
        return thread;
    });

    final Transport transport;
    final Object writeLock = new Object();
    volatile Socket socket;
    private final URI uri;
    private volatile boolean closed;

    SocketConnection(URI uri, Transport transport) {
        this.uri = uri;
        this.transport = transport;
    }

    /** Connects, upgrades, then reads frames until the session ends, which it always does with an exception. */
    void runSession() throws IOException {
        boolean tls = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
        Socket plain = new Socket();
        // The socket is registered before connecting, so a concurrent close() can abort the
        // connect.
        use(plain);
        plain.connect(new InetSocketAddress(uri.getHost(), port), timeoutMillis);
        Socket s = plain;
        if (tls) {
            // TLS is layered on the already connected plain socket, and closing it closes both;
            // HTTPS endpoint identification makes the handshake check the host name.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, uri.getHost(), port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            use(ssl);
            s = ssl;
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        OutputStream out = s.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
                + Base64.encodeToString(key, Base64.NO_WRAP) + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        String status = readLine(in);
        if (!status.startsWith("HTTP/1.1 101")) {
            throw new ProtocolException(status);
        }
        while (!readLine(in).isEmpty()) {
            // skip the headers
        }
        transport.onOpen(this);
        while (true) {
            // Only the opcode bits of the first byte are kept; frames with other opcodes, such as
            // 0 or 10, are read and discarded.
            int opcode = in.readUnsignedByte() & 0x0f;
            byte[] payload = readPayload(in);
            if (opcode == 1) {
                try {
                    // A text frame that is not a JSON object is logged, and the loop goes on.
                    transport.callback.onMessage(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    Logger.warningRemoteThrowable(tag, "Not a JSON object", e);
                }
            } else if (opcode == 9) {
                // A ping (9) gets a pong (10) with the same payload, written on this thread.
                new FrameWriteTask(this, frame(10, payload)).run();
            } else if (opcode == 8) {
                // A close (8) is echoed, then EOFException ends the session.
                new FrameWriteTask(this, frame(8, payload)).run();
                throw new EOFException();
            }
        }
    }

    /** Makes s this connection's socket, unless it is closed already. */
    private void use(Socket s) throws IOException {
        // If close() has already run, the new socket is closed and EOFException ends runSession.
        synchronized (writeLock) {
            if (!closed) {
                socket = s;
                return;
            }
        }
        s.close();
        throw new EOFException();
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Bytes are read as single chars up to '\n', with every '\r' dropped; end of stream throws
        // EOFException.
        for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Reads the rest of a frame after its first byte: length, mask if any, payload (unmasked). */
    private static byte[] readPayload(DataInputStream in) throws IOException {
        int second = in.readUnsignedByte();
        // The low seven bits give the length; 126 means a 16-bit length follows and 127 a 64-bit
        // one, e.g. 0x7e then 0x01 0x00 gives 256.
        long length = second & 0x7f;
        if (length == 126) {
            length = in.readUnsignedShort();
        } else if (length == 127) {
            length = in.readLong();
        }
        // Unmasked frames keep the zeroed mask, and XOR with zero leaves the payload as it is.
        byte[] mask = new byte[4];
        if ((second & 0x80) != 0) {
            in.readFully(mask);
        }
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= mask[i & 3];
        }
        return payload;
    }

    /** A whole masked client frame. */
    private static byte[] frame(int opcode, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80 | opcode);
        int length = payload.length;
        // The 0x80 mask bit is always set. Lengths under 126 fit in this byte, lengths up to 65535
        // take two more bytes and larger ones take eight, e.g. 300 gives 0xFE 0x01 0x2C.
        if (length < 126) {
            out.write(0x80 | length);
        } else if (length < 0x10000) {
            out.write(0x80 | 126);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) length >> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            out.write(payload[i] ^ mask[i & 3]);
        }
        return out.toByteArray();
    }

    void send(String text) {
        writer.execute(new FrameWriteTask(this, frame(1, text.getBytes(StandardCharsets.UTF_8))));
    }

    void ping() {
        writer.execute(new FrameWriteTask(this, frame(9, new byte[0])));
    }

    /** Closes the socket; a write in progress (which holds the write lock) fails at once. */
    void close() {
        // Setting closed first makes any later use() refuse its socket; the second close, under
        // the lock, catches a socket that use() installed after the first close.
        closed = true;
        closeQuietly(socket);
        synchronized (writeLock) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            Logger.debugRemoteThrowable(tag, "Close failed", e);
        }
    }
}
