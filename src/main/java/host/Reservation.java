/*
 * Runs the node and keeps its relay reservations. The constructor resolves the bootstrap relays
 * from the config, generates the TLS certificate from the identity, binds the UDP socket and
 * starts a dispatcher. The dispatcher serves pns requests through respond and libp2p streams
 * through the handlers map. Each reserveHops call prunes the static reservations map, which every
 * instance in the process shares, and then calls reserve per relay. reserve dials the relay, sends
 * RESERVE on a hop stream and waits on a future that HopReply completes; it then records the
 * Session and tells onRelay.
 */
package host;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import config.ConfigFactory;
import core.Multiaddrs;
import crypto.ed25519.Ed25519Signer;
import host.pb.Circuit;
import p2p.core.Address;
import p2p.core.BlockStore;
import p2p.core.Cid;
import p2p.core.ControlMessage;
import p2p.core.Envelope;
import p2p.core.Listener;
import p2p.core.Packet;
import p2p.core.PeerTrustManager;
import p2p.core.PrivateIdentity;
import p2p.core.Protocol;
import p2p.core.ProtocolMap;
import p2p.core.PeerId;
import p2p.core.Router;
import p2p.core.Session;
import p2p.core.StreamHandler;
import p2p.core.TlsCertificate;
import quic.ClientConnection;
import quic.ConnectionDispatcher;
import quic.HandshakeHandlerPipeline;
import quic.NetworkConfig;
import quic.ProtocolConnectionFactory;
import quic.QuicConnector;
import quic.QuicStream;
import quic.ServerConnection;
import quic.handler.ConnectionFactory;
import util.Logger;

/**
 * The node: an Ed25519 identity with its TLS certificate and one QUIC endpoint on a UDP port. It
 * serves its block store over pns, answers libp2p streams through its protocol map, dials out
 * through QuicConnector, and holds slot reservations on its bootstrap relays (circuit relay v2).
 */
public final class Reservation {

    /**
     * pns request types (Envelope version): HEAD has an empty payload and is answered with the
     * head cid, BLOCK carries a cid and is answered with that block.
     */
    public static final short HEAD = 1;
    public static final short BLOCK = 2;
    /**
     * Reply types of respond: OK carries the requested bytes, BAD_REQUEST answers any other
     * Envelope version, and NOT_FOUND answers when the store has no head or no such block.
     */
    public static final short OK = 200;
    public static final short BAD_REQUEST = 400;
    public static final short NOT_FOUND = 404;
    private static final String TAG = Reservation.class.getSimpleName();
    /**
     * Stream property under which reserve leaves its future. HopReply looks it up, so only streams
     * opened by reserve get their answers delivered.
     */
    private static final String REPLY = "hop-reply";
    /**
     * The reservations of this process, by relay peer id.
     */
    private static final Map<PeerId, Session> reservations = new ConcurrentHashMap<>();

    private final PrivateIdentity identity;
    private final Multiaddrs bootstrap;
    private final BlockStore repo;
    private final Listener onRelay;
    private final Listener onRelayRemoved;
    private final TlsCertificate certificate;
    private final DatagramSocket socket;
    private final ConnectionDispatcher dispatcher;
    /**
     * One HopReply answers both the multistream and the hop protocol id. The same map routes
     * incoming libp2p streams and the hop streams that reserve opens.
     */
    private final ProtocolMap handlers = new ProtocolMap();

    /**
     * The config is read with the builder's addresses as defaults, and both protocols are
     * registered before dispatcher.start, so connections accepted once it runs find them.
     * builder.config and builder.onDisconnect must be set: a null onDisconnect fails as soon as
     * the method reference is created. A port already in use makes the DatagramSocket constructor
     * throw.
     */
    private Reservation(Builder builder, PrivateIdentity identity) throws IOException, GeneralSecurityException {
        this.identity = identity;
        this.bootstrap = builder.config.bootstrap(builder.addresses);
        this.repo = builder.repo;
        this.onRelay = builder.onRelay;
        this.onRelayRemoved = builder.onRelayRemoved;
        this.certificate = TlsCertificate.generate(identity);
        this.socket = new DatagramSocket(builder.port);
        this.dispatcher = new ConnectionDispatcher(socket, new PeerTrustManager(),
                certificate.getCertificate(), certificate.getPrivateKey(), builder.onDisconnect::handle);
        HopReply hopReply = new HopReply();
        handlers.put(ControlMessage.parse(Hop.MULTISTREAM), hopReply);
        handlers.put(ControlMessage.parse(Hop.PROTOCOL), hopReply);
        Listener onConnect = builder.onConnect;
        // pns connections report their peer to onConnect, and each Envelope on them is answered by
        // respond, which reads the block store.
        dispatcher.registerProtocol(Protocol.pns.name(), new ConnectionFactory(peerId -> false,
                address -> onConnect.handle((Address) address), this::respond));
        dispatcher.registerProtocol(Protocol.libp2p.name(), libp2p(handlers, onConnect));
        dispatcher.start();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Accepts libp2p connections, announces each peer to onConnect and routes its streams through
     * the handlers.
     */
    public static ProtocolConnectionFactory libp2p(ProtocolMap handlers, Listener onConnect) {
        // The Router is built once, so every libp2p connection shares the same handlers map. Each
        // stream is wrapped by the handshake pipeline before it reaches the Router.
        Router router = new Router(handlers);
        return new ProtocolConnectionFactory() {
            @Override
            public quic.ProtocolConnection createConnection(ServerConnection connection) {
                // Runs once per accepted connection, before the connection's stream handling is
                // returned.
                onConnect.handle(connection.getPeerAddress());
                return () -> stream -> HandshakeHandlerPipeline.wrap(router);
            }

            @Override
            public NetworkConfig getNetworkConfig() {
                return NetworkConfig.forLibp2p(100);
            }
        };
    }

    /**
     * The peer id's text form (base58 multihash) must name an Ed25519 key.
     */
    public static Address peerAddress(String peerId, String host, int port) throws IOException {
        // Throws IllegalArgumentException for a character outside the base58 alphabet, or for a
        // peer id that is not an identity multihash of an Ed25519 key. InetSocketAddress resolves
        // the host name here.
        return Address.of(Hop.fromPeerIdBytes(Hop.decodeBase58(peerId)), new InetSocketAddress(host, port));
    }

    /**
     * Each call makes a fresh Ed25519 key pair: the public key becomes the PeerId and the secret
     * seed is kept as the private part. A GeneralSecurityException is rethrown unchecked.
     */
    public static PrivateIdentity generateIdentity() {
        try {
            Ed25519Signer.KeyPair keys = Ed25519Signer.KeyPair.generate();
            return new PrivateIdentity(new PeerId(keys.getPublicKey()), keys.getSecretSeed());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static: true if any instance in this process holds a reservation.
     */
    public static boolean hasReservations() {
        return !reservations.isEmpty();
    }

    /**
     * The Envelope's version selects the request. Example: version 1 with no head in the store
     * gives NOT_FOUND, version 2 with a cid the store lacks also gives NOT_FOUND, and version 3
     * gives BAD_REQUEST without touching the store.
     */
    private Packet respond(Envelope envelope) {
        byte[] data = null;
        if (envelope.getVersion() == HEAD) {
            Cid head = repo.getHead();
            data = head == null ? null : Cid.toBytes(head);
        } else if (envelope.getVersion() == BLOCK) {
            data = repo.load(Cid.fromBytes(envelope.getPayload()));
        } else {
            return Packet.ofType(BAD_REQUEST);
        }
        return data == null ? Packet.ofType(NOT_FOUND) : Packet.of(OK, data);
    }

    /**
     * Drops the reservations that expired or whose relay connection is gone, then reserves a slot
     * on each bootstrap relay that has none or whose reservation is expiring, while fewer than
     * limit are held. Each relay gets timeout seconds to answer; failures are logged.
     */
    public void reserveHops(int limit, int timeout) {
        // Collects the peer ids of the connections the dispatcher holds now; a reservation whose
        // owner is not among them is dropped below.
        Set<PeerId> connected = new HashSet<>();
        for (ClientConnection connection : dispatcher.getServerConnections()) {
            connected.add(connection.getPeerId());
        }
        // Removing entries from a ConcurrentHashMap while iterating its values is allowed and
        // throws no ConcurrentModificationException. onRelayRemoved is given the session's ticket.
        for (Session session : reservations.values()) {
            if (session.getMinutesLeft() < 0 || !connected.contains(session.getOwner())) {
                reservations.remove(session.getOwner());
                onRelayRemoved.handle(session.getTicket());
            }
        }
        for (Address relay : bootstrap) {
            Session session = reservations.get(relay.getPeerId());
            // A relay without a reservation is reserved only while fewer than limit are held,
            // counting those made earlier in this loop. An expiring one is renewed regardless of
            // the limit. Example: with limit 2 and two held, a third relay is skipped, but either
            // held one is still renewed when it is expiring.
            if ((session == null && reservations.size() < limit) || (session != null && session.isExpiring())) {
                // A failing relay is logged, and the loop goes on to the next one.
                try {
                    reserve(relay, timeout);
                } catch (Throwable throwable) {
                    Logger.error(TAG, throwable);
                }
            }
        }
    }

    private void reserve(Address relay, int timeout) throws Exception {
        // Dials the relay, then looks up its connection among the dispatcher's connections by peer
        // id; orElseThrow fails with NoSuchElementException if none matches.
        QuicConnector.connectByAddress(this, Protocol.libp2p, relay);
        ClientConnection connection = dispatcher.getServerConnections().stream()
                .filter(c -> relay.getPeerId().equals(c.getPeerId())).findAny().orElseThrow();
        // The future is stored on the stream before anything is written, so HopReply can find it
        // as soon as the relay answers.
        CompletableFuture<Circuit.HopMessage> reply = new CompletableFuture<>();
        QuicStream stream = connection.openStream(HandshakeHandlerPipeline.wrap(new Router(handlers)), true);
        stream.setProperty(REPLY, reply);
        // One write carries the multistream header, the hop protocol line and the length-framed
        // RESERVE message.
        stream.write(true, Hop.line(Hop.MULTISTREAM), Hop.line(Hop.PROTOCOL), Hop.frame(Circuit.HopMessage.newBuilder()
                .setType(Circuit.HopMessage.Type.RESERVE).build().toByteArray()));
        // Blocks for up to timeout seconds; get throws TimeoutException if no answer arrives, and
        // reserveHops logs it.
        Circuit.HopMessage message = reply.get(timeout, TimeUnit.SECONDS);
        // The answer is accepted only as a STATUS message with status OK and at least one address;
        // only the first address is used.
        Logger.check(message.getType() == Circuit.HopMessage.Type.STATUS && message.getStatus() == Circuit.Status.OK
                && message.getReservation().getAddrsCount() > 0, "reservation refused: " + message.getStatus());
        Address address = Hop.decode(message.getReservation().getAddrs(0).toByteArray());
        // Replaces any earlier session for this relay, which is how an expiring reservation is
        // renewed.
        reservations.put(relay.getPeerId(), new Session(address, () -> true, message.getReservation().getExpire()));
        // Keeping the connection alive matters, because reserveHops drops any reservation whose
        // relay connection has gone.
        connection.markKeepAlive();
        onRelay.handle(address);
    }

    /**
     * A new set is built on each call from the sessions' tickets, so callers can change it without
     * touching the reservations.
     */
    public Set<Address> reservationAddresses() {
        Set<Address> addresses = new HashSet<>();
        for (Session session : reservations.values()) {
            addresses.add(session.getTicket());
        }
        return addresses;
    }

    public PeerId getIdentity() {
        return identity.getPublicKey();
    }

    /**
     * The port actually bound, which differs from the builder's when the builder asked for port 0.
     */
    public int getPort() {
        return socket.getLocalPort();
    }

    public TlsCertificate getTlsCertificate() {
        return certificate;
    }

    public ConnectionDispatcher getDispatcher() {
        return dispatcher;
    }

    public ProtocolMap getHandlers() {
        return handlers;
    }

    /**
     * Hands a relay's answer on a hop stream to the reserve call waiting on that stream; the
     * multistream echoes need no action.
     */
    private static final class HopReply implements StreamHandler {
        @Override
        public void onOpen(QuicStream stream) {
        }

        @Override
        public void onReset(QuicStream stream) {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onData(QuicStream stream, byte[] data) throws Exception {
            // Streams opened elsewhere carry no future, and their data is ignored. Completing a
            // future that is already complete has no effect, so a second message is dropped. A
            // frame that is not a HopMessage makes parseFrom throw.
            CompletableFuture<Circuit.HopMessage> reply = (CompletableFuture<Circuit.HopMessage>) stream.getProperty(REPLY);
            if (reply != null) {
                reply.complete(Circuit.HopMessage.parseFrom(data));
            }
        }

        @Override
        public void onClose(QuicStream stream) {
        }
    }

    /**
     * Every setting except port must be set before identity is called; port defaults to 0, which
     * binds any free port.
     */
    public static final class Builder {
        private Multiaddrs addresses;
        private BlockStore repo;
        private Listener onConnect;
        private Listener onDisconnect;
        private Listener onRelay;
        private Listener onRelayRemoved;
        private ConfigFactory config;
        private int port;

        public Builder addresses(Multiaddrs addresses) {
            this.addresses = addresses;
            return this;
        }

        public Builder repo(BlockStore repo) {
            this.repo = repo;
            return this;
        }

        public Builder onConnect(Listener onConnect) {
            this.onConnect = onConnect;
            return this;
        }

        public Builder onDisconnect(Listener onDisconnect) {
            this.onDisconnect = onDisconnect;
            return this;
        }

        public Builder onRelay(Listener onRelay) {
            this.onRelay = onRelay;
            return this;
        }

        public Builder onRelayRemoved(Listener onRelayRemoved) {
            this.onRelayRemoved = onRelayRemoved;
            return this;
        }

        public Builder config(ConfigFactory config) {
            this.config = config;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * The last step: binds the port and starts the node with this identity.
         */
        public Reservation identity(PrivateIdentity identity) throws IOException, GeneralSecurityException {
            return new Reservation(this, identity);
        }
    }
}
