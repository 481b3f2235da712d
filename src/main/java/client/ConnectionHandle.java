/*
 * Lets code that manages Disposable objects end a QUIC client connection: close forwards to
 * closeNoError, so the connection's lifetime follows the handle's.
 */
package client;

import p2p.core.Disposable;
import quic.ClientConnection;

/**
 * Closes its client connection with NO_ERROR when disposed.
 */
public final class ConnectionHandle implements Disposable {
    private final ClientConnection connection;

    public ConnectionHandle(ClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() {
        connection.closeNoError();
    }
}
