/*
 * Routes QUIC stream events to the StreamHandler registered in the ProtocolMap for the stream's
 * ControlMessage. When no handler is registered, each dispatch resets the stream with error code
 * 100 instead of failing. Only dispatchData lets handler exceptions propagate, since onData alone
 * declares Exception.
 */
package p2p.core;

import quic.QuicStream;

import java.util.Objects;

public final record Router(ProtocolMap handlers) {

    public void dispatchData(QuicStream stream, ControlMessage protocol, byte[] data) throws Exception {

        // A null protocol fails with NullPointerException before the lookup.
        Objects.requireNonNull(protocol, "data unknown protocol");
        StreamHandler streamHandler = handlers.get(protocol);
        if (streamHandler != null) {
            // Exceptions from the handler propagate to the caller of dispatchData.
            streamHandler.onData(stream, data);
        } else {
            stream.resetStream(100L);
        }
    }

    public void dispatchOpen(QuicStream stream, ControlMessage protocol) {
        Objects.requireNonNull(protocol, "data unknown protocol");
        StreamHandler streamHandler = handlers.get(protocol);
        if (streamHandler != null) {
            streamHandler.onOpen(stream);
        } else {
            stream.resetStream(100L);
        }
    }

    /**
     * No null check here: a null protocol is looked up as a HashMap null key and, unless one is
     * mapped, the stream is reset.
     */
    public void dispatchClose(QuicStream stream, ControlMessage protocol) {
        StreamHandler streamHandler = handlers.get(protocol);
        if (streamHandler != null) {
            streamHandler.onClose(stream);
        } else {
            stream.resetStream(100L);
        }
    }

    public void dispatchReset(QuicStream stream, ControlMessage protocol) {
        Objects.requireNonNull(protocol, "data unknown protocol");
        StreamHandler streamHandler = handlers.get(protocol);
        if (streamHandler != null) {
            streamHandler.onReset(stream);
        } else {
            stream.resetStream(100L);
        }
    }
}
