/*
 * Adapts a FrameHandler to the quic.FrameHandler callbacks. It forwards only payloads that still
 * have bytes and reports bidirectional streams as complete.
 */
package quic.handler;

import quic.QuicStream;

import java.nio.ByteBuffer;

public final class HandlerAdapter implements quic.FrameHandler {

    private final FrameHandler handler;

    public HandlerAdapter(FrameHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onPayload(QuicStream stream, ByteBuffer payload) {
        if(payload.hasRemaining()) {
            handler.dispatch(stream, payload);
        }
    }

    @Override
    public void onStart(QuicStream stream) {
    }

    @Override
    public void onEnd(QuicStream stream) {
    }

    @Override
    public boolean isComplete(QuicStream stream) {
        // Unidirectional streams are never reported complete.
        return !stream.isUnidirectional();
    }
}
