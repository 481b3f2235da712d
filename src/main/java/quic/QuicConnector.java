/*
 * Opens an outbound QUIC connection to a peer and returns a disposable handle only once the peer
 * id taken from the remote certificate matches the expected one. connect picks a timeout of 100
 * for local addresses and 500 otherwise, then branches on protocol. For pns, every stream is
 * wrapped around one shared RejectingHandler; for any other protocol, streams go through a Router
 * built from the reservation's handlers. On a peer id mismatch the connection is shut down and a
 * ConnectException is thrown. connectByAddress turns an Address into an InetAddress and delegates
 * to connect.
 */
package quic;

import client.ConnectionHandle;
import client.PermissiveTrustManager;
import host.Reservation;
import p2p.core.Address;
import p2p.core.AddressUtil;
import p2p.core.Disposable;
import p2p.core.PeerTrustManager;
import p2p.core.Protocol;
import p2p.core.PeerId;
import p2p.core.Router;
import p2p.core.TlsCertificate;
import quic.handler.HandlerAdapter;
import quic.handler.RejectingHandler;
import tls.CipherSuites;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.net.ssl.X509TrustManager;

public abstract class QuicConnector {
    /**
     * Static and shared by every connection: the non-pns branch passes serverTrustManager and the
     * pns branch passes clientTrustManager.
     */
    private static final X509TrustManager serverTrustManager = new PermissiveTrustManager();
    private static final X509TrustManager clientTrustManager = new PeerTrustManager();

    public static Disposable connect(Reservation reserver, Protocol tls, PeerId peerId, InetAddress address, int port) throws InterruptedException, ConnectException, TimeoutException {
        InetAddress inetAddress = address;
        // The timeout is 100 when AddressUtil.isLocal accepts the address and 500 for any other
        // address.
        int i = 100;
        if (!AddressUtil.isLocal(inetAddress)) {
            i = 500;
        }
        int timeout = i;
        TlsCertificate certs = reserver.getTlsCertificate();
        if (tls == Protocol.pns) {
            NetworkConfig config = NetworkConfig.forPns(timeout);
            // The stream factory lambda needs the handle, and the handle needs the connection, so
            // the reference starts empty and is filled right after create, before connect is
            // called.
            AtomicReference quicHandle = new AtomicReference<>(null);
            ClientConnection connection = ClientConnection.create(config, inetAddress.getHostName(), peerId, new InetSocketAddress(inetAddress, port), 1, List.of(CipherSuites.TLS_AES_128_GCM_SHA256), clientTrustManager, certs.getCertificate(), certs.getPrivateKey(), (Function<QuicStream, FrameHandler>) stream -> wrapConnection(quicHandle, stream), reserver.getDispatcher());
            quicHandle.set(new RejectingHandler(connection));
            connection.connect(5);
            // The expected id is compared with the one derived from the certificate the peer
            // presented during the handshake; on a mismatch the handle is never returned.
            if (Objects.equals(PeerId.fromCertificate(connection.getPeerCertificate()), peerId)) {
                // This is the same RejectingHandler that wrapConnection hands to every stream of
                // this connection.
                return (Disposable) quicHandle.get();
            }
            connection.shutdown();
            throw new ConnectException("Invalid PeerId received.");
        }
        // Reached for every protocol other than pns.
        NetworkConfig config = NetworkConfig.forLibp2p(timeout);
        // One Router is built per connection and shared by all of its streams through
        // createTransportHandler.
        Router router = new Router(reserver.getHandlers());
        ClientConnection connection = ClientConnection.create(config, inetAddress.getHostName(), peerId, new InetSocketAddress(inetAddress, port), 1, List.of(CipherSuites.TLS_AES_128_GCM_SHA256), serverTrustManager, certs.getCertificate(), certs.getPrivateKey(), (Function<QuicStream, FrameHandler>) stream -> createTransportHandler(router, stream), reserver.getDispatcher());
        connection.connect(5);
        if (Objects.equals(PeerId.fromCertificate(connection.getPeerCertificate()), peerId)) {
            return new ConnectionHandle(connection);
        }
        connection.shutdown();
        throw new ConnectException("Invalid PeerId received.");
    }

    /**
     * InetAddress.getByAddress rejects byte arrays that are not 4 or 16 long; that failure, or any
     * other throwable, becomes a ConnectException naming the peer id.
     */
    public static Disposable connectByAddress(Reservation reserver, Protocol protocol, Address address) throws InterruptedException, ConnectException, TimeoutException {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByAddress(address.getAddressBytes());
        } catch (Throwable throwable) {
            throw new ConnectException("invalid address " + address.getPeerId());
        }
        Objects.requireNonNull(inetAddress);
        return connect(reserver, protocol, address.getPeerId(), inetAddress, address.getPort());
    }

    /**
     * The stream is not used: each stream gets a new HandlerAdapter around whatever handler the
     * reference holds when the stream is created.
     */
    private static FrameHandler wrapConnection(AtomicReference quicHandle, QuicStream stream) {
        return new HandlerAdapter((quic.handler.FrameHandler) quicHandle.get());
    }

    /**
     * The stream is not used; every stream of the connection is wrapped around the same router.
     */
    private static FrameHandler createTransportHandler(Router router, QuicStream stream) {
        return HandshakeHandlerPipeline.wrap(router);
    }
}
