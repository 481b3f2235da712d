package quic;

import java.util.function.Function;

/**
 * The per-connection handler a server builds after the handshake.
 */
public interface ProtocolConnection {

    /**
     * Maps each new QuicStream to its FrameHandler.
     */
    Function streamHandlerFactory();
}
