/*
 * Defines a listener for stream errors, opening, closing and incoming bytes, plus two helpers that
 * open a stream on a QuicConnection. connect opens a stream whose handler reports itself complete
 * at once and does nothing on start or end. connectLibp2p first checks that the connection's TLS
 * protocol is libp2p and throws otherwise, then opens a stream with the caller's callback wrapped
 * by PacketHandlerPipeline.
 */
package quic;

import p2p.core.Protocol;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public interface ConnectionCallback {

    void onError(Throwable throwable);

    void onOpen(QuicStream quicStream);

    void onClose(QuicStream quicStream);

    void onMessage(QuicStream quicStream, byte[] data);

    static QuicStream connect(QuicConnection connection)
            throws InterruptedException, TimeoutException {
        return connection.openStream(
                new NoOpCallback(), true);
    }

    static QuicStream connectLibp2p(QuicConnection connection,
                                    ConnectionCallback callback)
            throws InterruptedException, TimeoutException {
        // Any other protocol is rejected with an InterruptedException, which callers already
        // handle.
        if (connection.getTls() != Protocol.libp2p) {
            throw new InterruptedException("not supported alpn");
        }
        // The callback is wrapped so it can be passed where openStream expects its handler.
        return connection.openStream(
                PacketHandlerPipeline.wrap(callback), true);

    }

    record NoOpCallback() implements FrameHandler {

        @Override
        public void onPayload(QuicStream stream, ByteBuffer payload) {
            // No payload is expected here, since isComplete always reports true.
            throw new IllegalStateException("should never be invoked");
        }

        @Override
        public boolean isComplete(QuicStream stream) {
            return true;
        }

        @Override
        public void onStart(QuicStream stream) {
            // no op
        }

        @Override
        public void onEnd(QuicStream stream) {
            // no op
        }

    }
}
