package com.apptimize;

import java.net.URI;

/** Makes the live connections of a transport; a subclass may make others. */
public class ConnectionFactory {
    SocketConnection create(URI uri, Transport owner) {
        return new SocketConnection(uri, owner);
    }
}
