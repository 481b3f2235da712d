/*
 * Refuses all stream data: every payload dispatched to it, on either kind of stream, closes the
 * connection with APPLICATION_ERROR.
 */
package quic.handler;

import quic.QuicConnection;
import quic.QuicStream;

import java.nio.ByteBuffer;

public final class RejectingHandler extends FrameHandler {

    public RejectingHandler(QuicConnection connection) {
        super(connection);
    }

    @Override
    protected void handlePayload(QuicStream stream, ByteBuffer payload) {
        closeWithApplicationError();
    }
}
