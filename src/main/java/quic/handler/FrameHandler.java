/*
 * Base for stream handlers bound to one connection. dispatch passes payloads from bidirectional
 * streams to handlePayload. A payload on a unidirectional stream, or a close of the handler, ends
 * the whole connection.
 */
package quic.handler;

import p2p.core.Disposable;
import quic.QuicConnection;
import quic.QuicStream;
import quic.QuicTransportException;

import java.nio.ByteBuffer;

public abstract class FrameHandler implements Disposable {

    protected final QuicConnection connection;

    public FrameHandler(QuicConnection connection) {
        this.connection = connection;
    }

    protected abstract void handlePayload(QuicStream stream, ByteBuffer payload);

    public void dispatch(QuicStream stream, ByteBuffer payload) {
        if(stream.isUnidirectional()) {
            closeWithApplicationError();
        } else {
            handlePayload(stream, payload);
        }
    }

    protected void closeWithApplicationError() {
        this.connection.closeWithAppError(QuicTransportException.TransportErrorCode.APPLICATION_ERROR);
    }

    @Override
    public void close() {
        // Closing the handler closes the connection too, with NO_ERROR.
        this.connection.closeNoError();
    }
}
