/*
 * Server side of a QUIC connection, created by a ConnectionDispatcher for one client and driven by
 * a TLS engine limited to TLS_AES_128_GCM_SHA256. The TLS callbacks run the handshake in order.
 * onExtensionsReceived picks the ALPN protocol, validates the client's transport parameters and
 * attaches the server's. onHandshakeKeysReady installs handshake keys. onHandshakeFinished
 * installs application keys, sends HANDSHAKE_DONE, marks the phase Confirmed, negotiates the
 * stream handler, issues extra connection ids and marks the connection Connected. Two id sets are
 * kept: ids this side issues, which are reported to the dispatcher, and ids the peer issues
 * through NEW_CONNECTION_ID frames. connectionIdLimit caps how many of the local ids are
 * replenished.
 */
package quic;

import p2p.core.Address;
import p2p.core.Protocol;
import p2p.core.PeerId;
import tls.AlpnExtension;
import tls.CertificateMessage;
import tls.CipherSuites;
import tls.ClientHello;
import tls.Encodable;
import tls.EncryptedExtensions;
import tls.FinishedMessage;
import tls.HandshakeMessageListener;
import tls.InitialMessage;
import tls.MissingExtensionException;
import tls.NoApplicationProtocolException;
import tls.ParameterValidationException;
import tls.ServerHello;
import tls.TlsCallbacks;
import tls.TlsEngine;
import util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public final class ServerConnection extends QuicConnection {
    /**
     * Starts as libp2p and is replaced with the ALPN choice in onExtensionsReceived; getTls and
     * onHandshakeFinished read it.
     */
    private final AtomicReference protocol = new AtomicReference(Protocol.libp2p);
    /**
     * Starts at 4 and is lowered to the peer's active connection id limit, if that is smaller, once
     * its transport parameters pass validation.
     */
    private final AtomicInteger connectionIdLimit = new AtomicInteger(4);
    /**
     * Selects the ALPN protocol, supplies the NetworkConfig for it and builds the stream handler
     * after the handshake.
     */
    private final ProtocolRegistry negotiator;
    private final ConnectionDispatcher server;
    private final TlsEngine tlsEngine;
    /**
     * Used as the first destination id and echoed back in the server's transport parameters.
     */
    private final Number originalDestinationId;
    /**
     * Ids this side issues to the peer; retiring one may trigger a replacement.
     */
    private final LocalConnectionIds connectionIds;
    private final Integer initialCid;
    /**
     * Ids the peer issued to this side, seeded with the initial destination id; the active one is
     * the destination id of outgoing packets.
     */
    private final ConnectionIdRegistry connectionIdStore;
    /**
     * The peer's transport parameters must carry this value as their initial source connection id,
     * or validation fails.
     */
    private final Integer serverConnectionId;
    /**
     * Filled lazily by getPeerId from the TLS peer certificate.
     */
    private PeerId peerId;
    /**
     * Stays null until onHandshakeFinished negotiates a protocol.
     */
    private ProtocolConnection streamHandler;

    /**
     * Field order matters: the TLS engine exists before initStreams, and the sender loop starts
     * only after the ids are in place.
     */
    ServerConnection(ConnectionDispatcher server, int quicVersion, InetSocketAddress remoteAddress, Integer initialDestinationConnectionId, Number originalDestinationId) {
        super(quicVersion, false, 786432, 100, server.getSocket(), remoteAddress);
        this.negotiator = server.getProtocols();
        this.server = server;
        this.tlsEngine = new TlsEngine(server.getTrustManager(), new X509Certificate[]{server.getCertificate()}, server.getPrivateKey(), new HandshakeListener(), new ServerTlsCallbacks());
        tlsEngine.setCipherSuites(List.of(CipherSuites.TLS_AES_128_GCM_SHA256));
        initStreams(tlsEngine);
        setDestinationConnectionId(originalDestinationId);
        this.originalDestinationId = originalDestinationId;
        LocalConnectionIds localConnectionIds = new LocalConnectionIds();
        this.connectionIds = localConnectionIds;
        // The first id taken from the local pool.
        this.initialCid = (Integer) localConnectionIds.getActiveId();
        this.connectionIdStore = new ConnectionIdRegistry(initialDestinationConnectionId);
        this.serverConnectionId = initialDestinationConnectionId;
        startSenderLoop();
    }

    /**
     * The first AlpnExtension in the array wins; if there is none, the MissingExtensionException
     * propagates out of onExtensionsReceived and fails the handshake.
     */
    private static String[] getAlpnProtocols(Encodable[] extensions) throws MissingExtensionException {
        Encodable alpn = null;
        for (Encodable extension : extensions) {
            if (extension instanceof AlpnExtension) {
                alpn = extension;
                break;
            }
        }
        if (alpn == null) {
            throw new MissingExtensionException("missing application layer protocol negotiation extension");
        }
        return ((AlpnExtension) alpn).getProtocols();
    }

    /**
     * Queued in the App space, since connection ids are only exchanged after the handshake.
     */
    private void sendRetireConnectionId(Integer sequenceNumber) {
        addFrame(PacketNumberSpace.App, QuicFrame.retireConnectionId(sequenceNumber));
    }

    /**
     * Each check throws ParameterValidationException before any value is applied, so a rejected
     * set leaves the limits and timers untouched.
     */
    private void validateTransportParameters(TransportParameters remoteParams) throws ParameterValidationException {
        if (remoteParams.getMaxUdpPayloadSize() < 1200) {
            throw new ParameterValidationException("maxUdpPayloadSize transport parameter is invalid");
        }
        if (remoteParams.getAckDelayExponent() > 20) {
            throw new ParameterValidationException("ackDelayExponent transport parameter is invalid");
        }
        if (remoteParams.getMaxAckDelay() >= 16384) {
            throw new ParameterValidationException("maxAckDelay value of 2^14 or greater are invalid.");
        }
        if (remoteParams.getActiveConnectionIdLimit() < 2) {
            throw new ParameterValidationException("activeConnectionIdLimit transport parameter is invalid");
        }
        if (!Objects.equals(remoteParams.getInitialSourceConnectionId(), this.serverConnectionId)) {
            throw new ParameterValidationException("Validation connection ids failed");
        }
        // The idle timer uses 10000 together with the peer's max idle timeout.
        armIdleTimer(10000L, remoteParams.getMaxIdleTimeout());
        // The limit can only go down. A peer limit of 2 gives min(4, 2) = 2, while a peer limit of
        // 8 leaves it at 4.
        setConnectionIdLimit(Integer.min(this.connectionIdLimit.get(), remoteParams.getActiveConnectionIdLimit()));
        setLimits(remoteParams.getInitialMaxData(), remoteParams.getInitialMaxStreamDataBidiLocal(), remoteParams.getInitialMaxStreamDataBidiRemote(), remoteParams.getInitialMaxStreamDataUni());
        onMaxStreamsBidi(remoteParams.getInitialMaxStreamsBidi());
        onMaxStreamsUni(remoteParams.getInitialMaxStreamsUni());
        maxAckDelay = remoteParams.getMaxAckDelay();
    }

    /**
     * Always the first local id, even after others have been issued or retired.
     */
    @Override
    Integer getSourceConnectionId() {
        return getInitialCid();
    }

    public boolean hasPeerId() {
        return this.peerId != null;
    }

    Integer getInitialCid() {
        return this.initialCid;
    }

    Number getOriginalDestinationId() {
        return this.originalDestinationId;
    }

    /**
     * Called for every App packet with its destination id; at most one replacement id is issued
     * per call, and only if retireId reports a retirement and the active count is below the limit.
     */
    void maybeReplenishIds(Number cid) {
        if (this.connectionIds.retireId(cid) && this.connectionIds.countActive() < this.connectionIdLimit.get()) {
            issueConnectionId();
        }
    }

    void setConnectionIdLimit(int limit) {
        this.connectionIdLimit.set(limit);
    }

    /**
     * The dispatcher entry is removed after the base shutdown, so this connection no longer
     * receives packets from it.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        this.server.removeClosedConnection(this);
    }

    public Address getPeerAddress() {
        return Address.of(getPeerId(), getRemoteAddress());
    }

    /**
     * The dispatcher gets both the active id and the new id, and the new id is announced to the
     * peer in a NEW_CONNECTION_ID frame carrying its sequence number.
     */
    void issueConnectionId() {
        ConnectionIdEntry localIdEntry = this.connectionIds.newEntry();
        Integer newId = (Integer) localIdEntry.getConnectionId();
        Objects.requireNonNull(newId);
        Integer activeId = (Integer) this.connectionIds.getActiveId();
        Objects.requireNonNull(activeId);
        this.server.addConnectionId(activeId, newId);
        addFrame(PacketNumberSpace.App, QuicFrame.newConnectionId(localIdEntry.getSequenceNumber(), 0, newId));
    }

    /**
     * The loop starts at 1 because the initial id already counts as one, so a limit of 4 issues
     * three more ids and a limit of 2 issues one.
     */
    void issueInitialConnectionIds() {
        int initialIds = this.connectionIdLimit.get();
        for (int i = 1; i < initialIds; i++) {
            issueConnectionId();
        }
    }

    Collection<ConnectionIdEntry> getConnectionIds() {
        return this.connectionIds.getConnectionIds();
    }

    /**
     * HANDSHAKE_DONE is sent only by a server, so receiving one here throws instead of being
     * handled.
     */
    @Override
    void handleHandshakeDone(FrameReader.PingFrame frame) {
        throw new IllegalStateException("Server Connection does not process a HandshakeDoneFrame");
    }

    @Override
    public void handleNewConnectionId(FrameReader.NewConnectionIdFrame frame) {
        if (this.connectionIdStore == null) {
            closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
            return;
        }
        // A retire-prior-to value above the frame's own sequence number is an encoding error, for
        // example retire 5 with sequence 3.
        if (frame.getRetirePriorTo() > frame.getSequenceNumber()) {
            closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.FRAME_ENCODING_ERROR));
            return;
        }
        // An unknown sequence number is stored; if the store refuses it, it is retired at once. A
        // known number with the same id is a duplicate and passes, while a known number with a
        // different id closes the connection.
        ConnectionIdEntry serverId = this.connectionIdStore.getEntry(frame.getSequenceNumber());
        if (serverId == null) {
            boolean added = this.connectionIdStore.addConnectionId(frame.getSequenceNumber(), frame.getConnectionId(), frame.getStatelessResetToken());
            if (!added) {
                sendRetireConnectionId(frame.getSequenceNumber());
            }
        } else if (!Objects.equals(serverId.getConnectionId(), frame.getConnectionId())) {
            closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
            return;
        }
        if (frame.getRetirePriorTo() > 0) {
            // Every peer id below the threshold is dropped from the store and a
            // RETIRE_CONNECTION_ID is sent for each.
            this.connectionIdStore.retirePriorTo(frame.getRetirePriorTo()).forEach(id -> sendRetireConnectionId((Integer) id));
        }
        // More than four active peer ids after this frame closes the connection with
        // CONNECTION_ID_LIMIT_ERROR.
        if (this.connectionIdStore.countActive() > 4) {
            closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.CONNECTION_ID_LIMIT_ERROR));
        }
    }

    /**
     * NEW_TOKEN is sent only by a server, so receiving one here throws.
     */
    @Override
    void handleNewToken(FrameReader.NewTokenFrame frame) {
        throw new IllegalStateException("Server Connection does not process a NewTokenFrame");
    }

    @Override
    public void handleRetireConnectionId(FrameReader.RetireConnectionIdFrame frame, Number dcil) {
        // The peer cannot retire a sequence number this side never issued.
        if (frame.getSequenceNumber() > this.connectionIds.getMaxSequenceNumber()) {
            closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
            return;
        }
        int seq = frame.getSequenceNumber();
        ConnectionIdEntry offendingEntry = this.connectionIds.getEntry(seq);
        // A sequence number in range that has no entry throws NullPointerException here.
        Objects.requireNonNull(offendingEntry);
        // Retiring the id the carrying packet was addressed to (dcil) is a protocol violation.
        if (Objects.equals(offendingEntry.getConnectionId(), dcil)) {
            closeConnection(PacketNumberSpace.App, new QuicTransportException(QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
            return;
        }
        // A null result means the id was already retired, so nothing is removed and no replacement
        // is issued.
        Integer id = this.connectionIds.takeRetiredId(seq);
        if (id != null) {
            this.server.removeConnection(id);
            if (this.connectionIds.countActive() < this.connectionIdLimit.get()) {
                issueConnectionId();
            }
        }
    }

    @Override
    boolean processPayload(LongHeaderPacket packet, long packetNumber) throws IOException {
        // Handshake-space packets go through processInitialPacket. App packets may replenish ids,
        // keyed on their destination id, before their frames are parsed.
        switch (packet.getPacketNumberSpace()) {
            case Handshake:
                return processInitialPacket(packet, packetNumber);
            case Initial:
                return parseFrames(packet, packetNumber);
            case App:
                maybeReplenishIds(packet.getDestinationConnectionId());
                return parseFrames(packet, packetNumber);
            // Packets from any other space are reported as not processed.
            default:
                return false;
        }
    }

    /**
     * Receiving a Handshake packet means the Initial keys are no longer needed; they are discarded
     * and the sender is signalled before the frames are parsed.
     */
    private boolean processInitialPacket(LongHeaderPacket packet, long packetNumber) throws IOException {
        discardLevel(PacketNumberSpace.Initial);
        signalSender();
        return parseFrames(packet, packetNumber);
    }

    private X509Certificate getPeerCertificate() {
        return this.tlsEngine.getPeerCertificate();
    }

    /**
     * The id is derived from the certificate only on first use and cached after that.
     */
    @Override
    public PeerId getPeerId() {
        if (!hasPeerId()) {
            this.peerId = PeerId.fromCertificate(getPeerCertificate());
        }
        return this.peerId;
    }

    /**
     * streamHandler is only set by protocol negotiation in onHandshakeFinished. Before that, this
     * fails the non-null check.
     */
    @Override
    Function createStream() {
        ProtocolConnection packet = this.streamHandler;
        Objects.requireNonNull(packet);
        return packet.streamHandlerFactory();
    }

    /**
     * shutdown also deregisters the connection from the dispatcher.
     */
    @Override
    void onError(Throwable t) {
        Logger.error("Aborting server connection " + getRemoteAddress().toString() + " because of error " + t.getMessage());
        shutdown();
    }

    /**
     * Taken from the peer-issued store, so it changes when the peer's ids are retired.
     */
    @Override
    public Number getDestinationConnectionId() {
        return this.connectionIdStore.getActiveId();
    }

    @Override
    public Protocol getTls() {
        return (Protocol) this.protocol.get();
    }

    /**
     * Forwards each TLS message to the crypto stream of its level: InitialMessage goes to Initial
     * and every other message goes to Handshake.
     */
    private class HandshakeListener implements HandshakeMessageListener {
        @Override
        public void onClientHello(ClientHello clientHello) {
            ServerConnection.this.getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(clientHello);
        }

        @Override
        public void onServerHello(ServerHello serverHello) {
            ServerConnection.this.getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(serverHello);
        }

        @Override
        public void onCertificate(CertificateMessage certificate) {
            ServerConnection.this.getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(certificate);
        }

        @Override
        public void onFinished(FinishedMessage finished) {
            ServerConnection.this.getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(finished);
        }

        @Override
        public void onEncryptedExtensions(EncryptedExtensions encryptedExtensions) {
            ServerConnection.this.getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(encryptedExtensions);
        }

        @Override
        public void onInitialMessage(InitialMessage initialMessage) {
            ServerConnection.this.getLevelStream(PacketNumberSpace.Initial).receiveCryptoFrame(initialMessage);
        }
    }

    private class ServerTlsCallbacks implements TlsCallbacks {
        private String addAlpnExtension(String name) {
            ServerConnection.this.tlsEngine.addExtension(AlpnExtension.of(name));
            return name;
        }

        /**
         * Protocol.valueOf throws IllegalArgumentException for a name that is not a Protocol
         * constant, and that exception escapes onExtensionsReceived.
         */
        private Protocol updateProtocol(String name) {
            return (Protocol) ServerConnection.this.protocol.updateAndGet(current -> Protocol.valueOf(name));
        }

        private static NoApplicationProtocolException newNoApplicationProtocol(String[] peerProtocols) {
            return new NoApplicationProtocolException(peerProtocols);
        }

        /**
         * Application keys are installed and the Handshake level discarded before HANDSHAKE_DONE
         * is queued in the App space.
         */
        @Override
        public void onHandshakeFinished() {
            ServerConnection serverConnection = ServerConnection.this;
            serverConnection.computeApplicationKeys(serverConnection.tlsEngine, ServerConnection.this.tlsEngine.getCipherSuite());
            ServerConnection.this.discardLevel(PacketNumberSpace.Handshake);
            ServerConnection.this.signalSender();
            ServerConnection.this.sendFrame(PacketNumberSpace.App, QuicFrame.HANDSHAKE_DONE);
            // The phase moves up to Confirmed unless it is already at or past it; if it ends
            // anywhere other than Confirmed, the check fails.
            Logger.check(((HandshakeState) ServerConnection.this.phase.updateAndGet(new UnaryOperator() {
                public final Object apply(Object obj) {
                    HandshakeState handshakeState = (HandshakeState) obj;
                    if (handshakeState.isBefore(HandshakeState.Confirmed)) {
                        return HandshakeState.Confirmed;
                    }
                    return handshakeState;
                }
            })) == HandshakeState.Confirmed, "Handshake state cannot be set to Confirmed");
            try {
                // The stream handler is set before ids are issued and before Connected, so
                // createStream works from then on; a QuicTransportException skips both and closes
                // the connection.
                ServerConnection.this.streamHandler = ServerConnection.this.negotiator.negotiate(((Protocol) ServerConnection.this.protocol.get()).name(), ServerConnection.this);
                ServerConnection.this.issueInitialConnectionIds();
                ServerConnection.this.setState(ConnectionState.Connected);
            } catch (QuicTransportException e) {
                ServerConnection.this.closeConnection(PacketNumberSpace.App, e);
            }
        }

        @Override
        public void onExtensionsReceived(Encodable[] peerExtensions) {
            try {
                // The first peer protocol the negotiator accepts is echoed back as the server's
                // ALPN extension and stored; if none is accepted, NoApplicationProtocolException
                // is thrown.
                String[] peerProtocols = getAlpnProtocols(peerExtensions);
                Optional<String> protocolName = ServerConnection.this.negotiator.select(Arrays.asList(peerProtocols));
                protocolName.map(this::addAlpnExtension).map(this::updateProtocol).orElseThrow(() -> newNoApplicationProtocol(peerProtocols));
                TransportParametersCodec transportParametersCodec = null;
                for (Encodable extension : peerExtensions) {
                    if (extension instanceof TransportParametersCodec) {
                        transportParametersCodec = (TransportParametersCodec) extension;
                        break;
                    }
                }
                if (transportParametersCodec == null) {
                    throw new MissingExtensionException("missing quic transport parameters extension");
                }
                TransportParameters remoteParams = transportParametersCodec.getParameters();
                // Validation runs before the ack delay exponent is stored and before the server
                // attaches its own parameters.
                ServerConnection.this.validateTransportParameters(remoteParams);
                ServerConnection.this.ackDelayExponent.set(remoteParams.getAckDelayScale());
                TransportParameters.VersionInformation versionInformation = null;
                // For a reserved version only, version information listing that same constant and
                // 1 is attached; otherwise it stays null.
                if (VersionUtil.isReservedVersion(ServerConnection.this.version)) {
                    versionInformation = new TransportParameters.VersionInformation(1889161412, new int[]{1889161412, 1});
                }
                // protocolName is known to be present here, because the orElseThrow above would
                // otherwise have thrown.
                NetworkConfig networkConfig = ServerConnection.this.negotiator.configFor(protocolName.get());
                ServerConnection.this.applyTransportParams(networkConfig);
                // The server's parameters carry the original destination id and the first local
                // id, so the client can check both against what it sent and saw.
                TransportParameters params = TransportParameters.clientDefaults(ServerConnection.this.getOriginalDestinationId(), ServerConnection.this.getInitialCid(), 4, networkConfig, versionInformation);
                ServerConnection.this.tlsEngine.addExtension(TransportParametersCodec.create(ServerConnection.this.version, params, false));
            } catch (Throwable throwable) {
                // Any failure, checked or not, is rethrown unchanged into the TLS engine.
                throw sneakyThrow(throwable);
            }
        }

        @Override
        public void onHandshakeKeysReady() {
            ServerConnection serverConnection = ServerConnection.this;
            // Handshake keys are installed once the handshake secrets are known.
            serverConnection.computeHandshakeKeys(serverConnection.tlsEngine, ServerConnection.this.tlsEngine.getCipherSuite());
        }

        // Rethrows checked exceptions that the callback interface does not declare
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
