/*
 * Writes one prebuilt byte frame to the connection's socket, serialized with other writers through
 * writeLock. Any I/O or runtime failure is reported to the transport's onError.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

/** @exclude */
class FrameWriteTask extends Task {

    final SocketConnection connection;

    final byte[] frame;

    FrameWriteTask(SocketConnection connection,
                   byte[] frame) {
        this.connection = connection;
        this.frame = frame;
    }

    @Override
    public void run() {
        // Try to write the frame
        try {
            // Synchronize the output writing
            synchronized (this.connection.writeLock) {
                // If the socket hasn't been disconnected
                if (this.connection.socket == null) {
                    // With no socket the frame is dropped and no error is reported.
                    return;
                }

                OutputStream outstream = this.connection.socket.getOutputStream();

                outstream.write(this.frame);
                // Flushing while the lock is still held pushes this frame out before another
                // writer can add bytes.
                outstream.flush();
            }
        } catch (IOException e) {
            this.connection.transport.onError(e);
        } catch (RuntimeException e) {
            this.connection.transport.onError(e);
        }
    }

}
