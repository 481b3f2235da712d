/*
 * Decides for each new server connection whether to accept it. Accepted peers are reported to a
 * callback, and each one gets a RequestHandler built with the shared responder.
 */
package quic.handler;

import p2p.core.Address;
import p2p.core.PeerId;
import p2p.core.Responder;
import quic.NetworkConfig;
import quic.ProtocolConnection;
import quic.ProtocolConnectionFactory;
import quic.QuicTransportException;
import quic.ServerConnection;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ConnectionFactory implements ProtocolConnectionFactory {

    private final Function           acceptFilter;
    private final Consumer onAccept;
    private final Responder handlerFactory;

    public ConnectionFactory(Function filter, Consumer onAccept, Responder source) {
        this.acceptFilter = filter;
        this.onAccept = onAccept;
        this.handlerFactory = source;
    }

    @Override
    public ProtocolConnection createConnection(ServerConnection connection) throws QuicTransportException {
        PeerId peerKey = connection.getPeerId();
        // The filter returns true for peers that must be refused
        if((Boolean) acceptFilter.apply(peerKey)) throw new QuicTransportException(QuicTransportException.TransportErrorCode.CONNECTION_REFUSED);
        // Any failure in the accept callback refuses the connection as INTERNAL_ERROR instead of
        // passing the original exception up.
        try {
            onAccept.accept(Address.of(peerKey, connection.getRemoteAddress()));
        } catch (Throwable t) {
            throw new QuicTransportException(QuicTransportException.TransportErrorCode.INTERNAL_ERROR);
        }
        return new RequestHandler(connection, peerKey, handlerFactory);
    }

    @Override
    public NetworkConfig getNetworkConfig() {
        // Every connection from this factory gets the same config.
        return NetworkConfig.forPns(100);
    }
}
