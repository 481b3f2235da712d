/*
 * Drives the client side of a QUIC connection: it builds a TLS engine that carries the transport
 * parameters and ALPN, registers with the dispatcher, and blocks in connect until the handshake
 * finishes, fails or times out. TLS callbacks queue handshake messages on per-level crypto streams
 * and move the shared phase forward only (HasHandshakeKeys, then HasAppKeys, then Confirmed). The
 * handshake latch is released either by onHandshakeFinished or by shutdown, so connect checks the
 * connection state to tell success from failure. The peer's connection ids live in
 * peerConnectionIds and the local ones in connectionIds, and the NEW_CONNECTION_ID and
 * RETIRE_CONNECTION_ID handlers keep both sets within their limits. Callers use create and then
 * connect.
 */
package quic;

import tls.AlpnExtension;
import tls.Credentials;
import tls.CertificateMessage;
import tls.ConnectionError;
import tls.Encodable;
import tls.EarlyDataExtension;
import tls.EncryptedExtensions;
import tls.FinishedMessage;
import tls.ServerHello;
import tls.TlsCallbacks;
import tls.TlsEngine;
import tls.TlsListener;

import util.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import p2p.core.PeerId;
import p2p.core.Protocol;

public final class ClientConnection extends QuicConnection {

  /**
   * Counted down once, either by onHandshakeFinished on success or by shutdown on any failure
   * path; connect waits on it.
   */
  private final CountDownLatch handshakeLatch = new CountDownLatch(1);
  private final ConnectionDispatcher eventListener;

  private final TlsEngine tlsEngine;
  private final Protocol localSettings;
  private final LocalConnectionIds connectionIds;
  private final ConnectionIdRegistry peerConnectionIds;
  private final TransportParameters transportParams;
  private final Number localConnectionId;
  private final Function keyFunction;
  private final PeerId peerId;
  /**
   * Holds the active_connection_id_limit the peer advertised and starts at 4 until
   * checkTransportParams replaces it. New local ids are issued only while the active count is
   * below this value.
   */
  private final AtomicInteger connectionIdLimit = new AtomicInteger(4);
  private final Integer activeConnectionId;

  private ClientConnection(
      NetworkConfig networkConfig,
      String serverName,
      PeerId identity,
      InetSocketAddress address,
      int version,
      List cipherSuites,
      X509TrustManager trustManager,
      X509Certificate certificate,
      PrivateKey privateKey,
      Function keyFunction,
      ConnectionDispatcher socketDispatcher) {
    super(
        version,
        true,
        networkConfig.maxWindow(),
        networkConfig.initialWindow(),
        socketDispatcher.getSocket(),
        address);
    this.peerId = identity;
    this.localSettings = networkConfig.network();
    this.keyFunction = keyFunction;
    this.eventListener = socketDispatcher;
    this.connectionIds = new LocalConnectionIds();
    // This is the sequence-0 local id created by LocalConnectionIds. It is the key registered with
    // the dispatcher and is also advertised in the transport parameters.
    this.activeConnectionId = (Integer) connectionIds.getActiveId();
    // A random 8-byte id that seeds the peer registry as the first destination id;
    // checkTransportParams later requires the server to echo it as
    // original_destination_connection_id.
    this.localConnectionId = Bytes.createId(8);
    this.peerConnectionIds = new ConnectionIdRegistry(localConnectionId);
    TransportParameters.VersionInformation versionInformation = null;
    // Only reserved versions advertise version information; for any other version null is passed
    // on.
    if (VersionUtil.isReservedVersion(version)) {
      versionInformation = new TransportParameters.VersionInformation(
          0x709a50c4,
          new int[] {0x709a50c4, 1});

    }
    // The local parameters advertise activeConnectionId and a limit of 4 active ids. Their max
    // idle timeout is later paired with the peer's value in armIdleTimer.
    this.transportParams = TransportParameters.serverDefaults(
        activeConnectionId,
        4,
        networkConfig,
        versionInformation);
    // The transport-parameter codec and the ALPN extension, which names the local protocol, are
    // the two extensions handed to the engine.
    TransportParametersCodec transportParamsCodec =
        TransportParametersCodec.create(this.getVersion(), transportParams, true);
    AlpnExtension alpnExtension = AlpnExtension.of(this.localSettings.name());
    this.tlsEngine =
        new TlsEngine(
            serverName,
            trustManager,
            cipherSuites,
            List.of(transportParamsCodec, alpnExtension),
            new ClientTlsListener(),
            new ClientTlsCallbacks());
    // The crypto streams are bound to the engine before any handshake callback can reach them.
    initStreams(tlsEngine);
    tlsEngine.setCertificateVerifier(ClientConnection::acceptCertificate);
    // The provider ignores acceptedIssuers and always supplies the certificate and key given at
    // construction.
    tlsEngine.setCredentialsProvider(
        (X500Principal[] acceptedIssuers) ->
            ClientConnection.buildClientCredentials(
                certificate, privateKey, acceptedIssuers));
  }

  public static ClientConnection create(
      NetworkConfig networkConfig,
      String serverName,
      PeerId identity,
      InetSocketAddress address,
      int version,
      List cipherSuites,
      X509TrustManager trustManager,
      X509Certificate certificate,
      PrivateKey privateKey,
      Function keyFunction,
      ConnectionDispatcher socketDispatcher) {
    return new ClientConnection(
        networkConfig,
        serverName,
        identity,
        address,
        version,
        cipherSuites,
        trustManager,
        certificate,
        privateKey,
        keyFunction,
        socketDispatcher);
  }

  private static boolean acceptCertificate(String hostname, X509Certificate x509Certificate) {
    return true;
  }

  private static Credentials buildClientCredentials(
      X509Certificate defaultClientCertificate,
      PrivateKey defaultClientPrivateKey,
      X500Principal[] acceptedIssuers) {
    return new Credentials(defaultClientCertificate, defaultClientPrivateKey);
  }

  /**
   * Moves the phase forward to Confirmed but never back: a state already at or past Confirmed is
   * returned unchanged, so repeated HANDSHAKE_DONE frames leave it at Confirmed.
   */
  private static HandshakeState confirmState(HandshakeState state) {
    HandshakeState confirmed = HandshakeState.Confirmed;
    return state.isBefore(confirmed) ? confirmed : state;
  }

  /**
   * Mints the next local id (highest sequence + 1) and queues a NEW_CONNECTION_ID frame for it in
   * the App space, with retire-prior-to set to 0.
   */
  private void sendNewConnectionId() {
    ConnectionIdEntry newEntry = this.connectionIds.newEntry();
    Integer connectionId = (Integer) newEntry.getConnectionId();
    Objects.requireNonNull(connectionId);
    addFrame(PacketNumberSpace.App,
        QuicFrame.newConnectionId(
            newEntry.getSequenceNumber(),
            0,
            connectionId));
  }

  private void sendRetireConnectionId(int retiredId) {
    addFrame(PacketNumberSpace.App,
        QuicFrame.retireConnectionId(retiredId));
  }

  /**
   * connect calls this on every failure path; shutdown also wakes any waiter on the latch and
   * unregisters the connection from the dispatcher.
   */
  private void failHandshake() {
    this.setState(ConnectionState.Failed);
    markClosing();
    this.shutdown();
  }

  /**
   * The destination id is set before the sender loop starts, so the first Initial packet goes to
   * the random id. The connection is registered before anything is sent, so replies under
   * activeConnectionId can be routed. The TLS handshake starts last because it produces the first
   * message.
   */
  private void startHandshake() throws ConnectionError {
    setDestinationConnectionId(this.peerConnectionIds.getActiveId());
    this.eventListener.addConnection(this, this.activeConnectionId);
    this.startSenderLoop();
    this.tlsEngine.startHandshake();
  }

  /**
   * Succeeds if any offered protocol equals the local protocol name; an empty array closes the
   * connection with TRANSPORT_PARAMETER_ERROR.
   */
  private void checkAlpn(String[] alpn) {
    for (String element : alpn) {
      if (Objects.equals(element, this.localSettings.name())) {
        return;
      }
    }
    this.closeConnection(
        PacketNumberSpace.Handshake,
        new QuicTransportException(
            QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
  }

  /**
   * Checks the server's parameters in order, and the first failure closes the connection in the
   * Handshake space before any value is applied. The bounds are: max UDP payload at least 1200,
   * ack delay exponent at most 20, max ack delay below 16384, and active id limit at least 2. For
   * example, a limit of 1 fails at the fourth check.
   */
  private void checkTransportParams(TransportParameters parameters) {
    if (parameters.getMaxUdpPayloadSize() < 1200) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
      return;
    }
    if (parameters.getAckDelayExponent() > 20) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
      return;
    }
    if (parameters.getMaxAckDelay() >= 16384) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
      return;
    }
    if (parameters.getActiveConnectionIdLimit() < 2) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
      return;
    }
    if (parameters.getInitialSourceConnectionId() == null
        || parameters.getOriginalDestinationConnectionId() == null) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
      return;
    }
    // The server's initial_source_connection_id must equal the id the client is sending to, which
    // onInitialConnectionId took from the source id of the server's Initial packet.
    if (!Objects.equals(getActiveConnectionIdValue(), parameters.getInitialSourceConnectionId())) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
      return;
    }
    // Must echo the random 8-byte id chosen in the constructor.
    if (!Objects.equals(this.localConnectionId, parameters.getOriginalDestinationConnectionId())) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
      return;
    }
    TransportParameters.VersionInformation versionInformation =
        parameters.getVersionInformation();
    if (versionInformation != null
        && versionInformation.getChosenVersion() != this.getVersion()) {
      this.closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.VERSION_NEGOTIATION_ERROR));
      return;
    }
    // From here the peer's values are applied: flow-control limits, stream counts, ack delay, id
    // limit, idle timer and reset token.
    this.ackDelayExponent.set(parameters.getAckDelayScale());
    this.setLimits(
        parameters.getInitialMaxData(),
        parameters.getInitialMaxStreamDataBidiLocal(),
        parameters.getInitialMaxStreamDataBidiRemote(),
        parameters.getInitialMaxStreamDataUni());
    this.onMaxStreamsBidi(parameters.getInitialMaxStreamsBidi());
    this.onMaxStreamsUni(parameters.getInitialMaxStreamsUni());
    this.maxAckDelay = parameters.getMaxAckDelay();
    this.setConnectionIdLimit(parameters.getActiveConnectionIdLimit());
    this.armIdleTimer(
        this.transportParams.getMaxIdleTimeout(),
        parameters.getMaxIdleTimeout());
    this.setStatelessResetToken(parameters.getStatelessResetToken());
    // The check for a retry source id runs after the values above are applied, so they stay set
    // even when this branch closes the connection.
    if (parameters.getRetrySourceConnectionId() != null) {
      closeConnection(
          PacketNumberSpace.Handshake,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.TRANSPORT_PARAMETER_ERROR));
    }
  }

  @Override
  public void closeConnection(
      PacketNumberSpace ctx, QuicTransportException transportException) {
    super.closeConnection(ctx, transportException);
  }

  /**
   * Waits up to timeoutInSeconds for the latch. Any throwable from startHandshake is turned into a
   * ConnectException after failHandshake. Because shutdown also opens the latch, a latch that
   * opens in time is not enough on its own, and the state is checked as well.
   */
  public void connect(int timeoutInSeconds)
      throws InterruptedException, ConnectException, TimeoutException {
    try {
      startHandshake();
    } catch (Throwable throwable) {
      failHandshake();
      throw new ConnectException("Error : " + throwable.getMessage());
    }
    try {
      boolean timeout =
          !handshakeLatch.await(timeoutInSeconds, TimeUnit.SECONDS);
      if (timeout) {
        failHandshake();
        throw new TimeoutException(
            "Connection timed out after " + timeoutInSeconds + " s");
      }
      // The latch opened but the state is not Connected, which means shutdown released it, for
      // example from onError.
      if (getState() != ConnectionState.Connected) {
        failHandshake();
        throw new ConnectException("Handshake error");
      }
    } catch (InterruptedException interruptedException) {
      failHandshake();
      // Cleanup runs first, and then a fresh InterruptedException is thrown in place of the caught
      // one.
      throw new InterruptedException("Interrupt exception occur");
    }
  }

  Number getActiveConnectionIdValue() {
    return this.peerConnectionIds.getActiveId();
  }

  void setStatelessResetToken(byte[] statelessResetToken) {
    this.peerConnectionIds.setStatelessResetToken(statelessResetToken);
  }

  boolean matchesStatelessResetToken(byte[] token) {
    return this.peerConnectionIds.containsToken(token);
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // Wakes a connect call that is still waiting; that call then sees a state other than Connected
    // and reports a handshake error.
    this.handshakeLatch.countDown();
    this.eventListener.unregisterConnection(this, activeConnectionId);
  }

  /**
   * Called with the destination id of every App packet. When the peer switches to a local id that
   * was still NEW, the previous id is demoted, and a replacement is issued if the active count is
   * below the peer's limit.
   */
  void onPeerConnectionId(Number cid) {
    if (connectionIds.retireId(cid) && connectionIds.countActive() < connectionIdLimit.get()) {
      this.sendNewConnectionId();
    }
  }

  void onInitialConnectionId(Integer cid) {
    this.peerConnectionIds.setInitialId(cid);
  }

  X509Certificate getPeerCertificate() {
    return this.tlsEngine.getPeerCertificate();
  }

  void setConnectionIdLimit(int value) {
    connectionIdLimit.set(value);
  }

  /**
   * HANDSHAKE_DONE moves the phase to Confirmed, drops the Handshake space, and wakes the sender
   * so that queued frames go out.
   */
  @Override
  public void handleHandshakeDone(FrameReader.PingFrame frame) {
    HandshakeState newState = (HandshakeState) this.phase.updateAndGet(
        (UnaryOperator<HandshakeState>) ClientConnection::confirmState);
    Logger.check(newState == HandshakeState.Confirmed, "Handshake state cannot be set to Confirmed");
    discardLevel(PacketNumberSpace.Handshake);
    signalSender();
  }

  @Override
  void handleNewConnectionId(FrameReader.NewConnectionIdFrame frame) {
    // A retire-prior-to above the frame's own sequence is malformed; for example, sequence 3 with
    // retire-prior-to 5 closes with FRAME_ENCODING_ERROR.
    if (frame.getRetirePriorTo() > frame.getSequenceNumber()) {
      closeConnection(PacketNumberSpace.App, new QuicTransportException(
          QuicTransportException.TransportErrorCode.FRAME_ENCODING_ERROR));
      return;
    }
    // A known sequence number that carries the same id is a repeat and changes nothing. The same
    // sequence number with a different id is a PROTOCOL_VIOLATION. If the registry refuses a new
    // id, that sequence is retired at once.
    ConnectionIdEntry entry = peerConnectionIds.getEntry(frame.getSequenceNumber());
    if (entry == null) {
      if (!peerConnectionIds.addConnectionId(frame.getSequenceNumber(),
          frame.getConnectionId(), frame.getStatelessResetToken())) {
        sendRetireConnectionId(frame.getSequenceNumber());
      }
    } else {
      if (!Objects.equals(entry.getConnectionId(), frame.getConnectionId())) {
        closeConnection(
            PacketNumberSpace.App,
            new QuicTransportException(
                QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
        return;
      }
    }
    // Each peer id below retire-prior-to is retired, and a RETIRE_CONNECTION_ID frame is queued
    // for it.
    if (frame.getRetirePriorTo() > 0) {
      this.peerConnectionIds.retirePriorTo(frame.getRetirePriorTo())
          .forEach(retiredId -> sendRetireConnectionId((int) retiredId));
    }
    // More than 4 active peer ids exceeds the limit of 4 advertised in transportParams.
    if (peerConnectionIds.countActive() > 4) {
      closeConnection(
          PacketNumberSpace.App,
          new QuicTransportException(
                  QuicTransportException.TransportErrorCode.CONNECTION_ID_LIMIT_ERROR));
    }
  }

  /**
   * The client stores no address tokens, so NEW_TOKEN frames are dropped.
   */
  @Override
  void handleNewToken(FrameReader.NewTokenFrame frame) {}

  @Override
  void handleRetireConnectionId(
      FrameReader.RetireConnectionIdFrame frame, Number destinationConnectionId) {
    // Retiring a sequence number that was never issued, or retiring the id this very packet was
    // sent to, is a PROTOCOL_VIOLATION.
    if (frame.getSequenceNumber() > this.connectionIds.getMaxSequenceNumber()) {
      closeConnection(
          PacketNumberSpace.App,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
      return;
    }
    int retiredId = frame.getSequenceNumber();
    if (Objects.equals(
        this.connectionIds.getEntry(retiredId).getConnectionId(),
        destinationConnectionId)) {
      closeConnection(
          PacketNumberSpace.App,
          new QuicTransportException(
              QuicTransportException.TransportErrorCode.PROTOCOL_VIOLATION));
      return;
    }
    // A replacement is sent only when this call actually retired the entry and the active count is
    // below the limit, so a repeated RETIRE frame does not produce extra ids.
    if (this.connectionIds.takeRetiredId(retiredId) != null
        && connectionIds.countActive() < connectionIdLimit.get()) {
      this.sendNewConnectionId();
    }
  }

  @Override
  public boolean processPayload(LongHeaderPacket packet, long timestampMs)
      throws IOException {
    // Initial packets record the server's source id as the peer id, and App packets drive local id
    // rotation through the destination id. Handshake packets only parse their frames, and any
    // other space yields false.
    switch (packet.getPacketNumberSpace()) {
      case Initial:
        onInitialConnectionId(packet.getSourceConnectionId());
        return parseFrames(packet, timestampMs);
      case Handshake:
        return parseFrames(packet, timestampMs);
      case App:
        onPeerConnectionId(packet.getDestinationConnectionId());
        return parseFrames(packet, timestampMs);
    }
    return false;
  }

  @Override
  public PeerId getPeerId() {
    return peerId;
  }

  @Override
  Function createStream() {
    // Returns the function supplied at creation.
    return this.keyFunction;
  }

  @Override
  void onError(Throwable error) {
    // The state becomes Closing and the error is logged before shutdown, which also releases any
    // connect call that is waiting.
    setState(ConnectionState.Closing);
    Logger.error(
        "Aborting client connection " + getRemoteAddress().toString() + " because of error "
        + error.getMessage());
    markClosing();
    shutdown();
  }

  @Override
  Number getDestinationConnectionId() {
    return this.peerConnectionIds.getActiveId();
  }

  @Override
  Number getSourceConnectionId() {
    return this.connectionIds.getActiveId();
  }

  @Override
  public Protocol getTls() {
    return this.localSettings;
  }

  // Compares the trailing 16 bytes of the datagram with the known tokens.
  @Override
  boolean isStatelessReset(ByteBuffer datagram) {
    // After the read, the datagram's position is left at its limit.
    byte[] bytes = new byte[16];
    ((Buffer) datagram).position(datagram.limit() - 16);
    datagram.get(bytes);
    return matchesStatelessResetToken(bytes);
  }

  /**
   * Queues each handshake message on the crypto stream of its encryption level and then wakes the
   * sender. Only the Initial-level message also moves the connection to Handshaking.
   */
  private class ClientTlsListener implements TlsListener {

    @Override
    public void sendEncryptedExtensions(EncryptedExtensions message) {
      getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(message);
      signalSender();
    }

    @Override
    public void sendCertificate(CertificateMessage message) {
      getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(message);
      signalSender();
    }

    @Override
    public void sendFinished(FinishedMessage message) {
      getLevelStream(PacketNumberSpace.Handshake).receiveCryptoFrame(message);
      signalSender();
    }

    @Override
    public void sendServerHello(ServerHello message) {
      getLevelStream(PacketNumberSpace.Initial).receiveCryptoFrame(message);
      signalSender();
      setState(ConnectionState.Handshaking);
    }
  }

  private class ClientTlsCallbacks implements TlsCallbacks {

    /**
     * Same forward-only rule as confirmState, applied to HasAppKeys.
     */
    private static HandshakeState toHasAppKeys(HandshakeState state) {
      HandshakeState hasAppKeys = HandshakeState.HasAppKeys;
      return state.isBefore(hasAppKeys) ? hasAppKeys : state;
    }

    private static HandshakeState toHasHandshakeKeys(HandshakeState state) {
      HandshakeState hasHandshakeKeys = HandshakeState.HasHandshakeKeys;
      return state.isBefore(hasHandshakeKeys) ? hasHandshakeKeys : state;
    }

    @Override
    public void onHandshakeFinished() {
      // The steps run in this order: drop the Initial space, derive application keys, and advance
      // the phase. Connected is set before the latch is released, so connect observes Connected.
      ClientConnection.this.discardLevel(PacketNumberSpace.Initial);
      ClientConnection.this.signalSender();
      ClientConnection.this.computeApplicationKeys(tlsEngine, tlsEngine.getCipherSuite());
      HandshakeState newState = (HandshakeState) phase.updateAndGet(
          (UnaryOperator<HandshakeState>) ClientTlsCallbacks::toHasAppKeys);
      Logger.check(newState == HandshakeState.HasAppKeys,
          "Handshake state cannot be set to HasAppKeys");
      setState(ConnectionState.Connected);
      handshakeLatch.countDown();
    }

    @Override
    public void onExtensionsReceived(Encodable[] receivedExtensions) {
      // Transport parameters and ALPN may close the connection through their checks; early data
      // and unknown extensions are only logged.
      for (Encodable extension : receivedExtensions) {
        if (extension instanceof EarlyDataExtension) {
          Logger.error("Server has accepted early data. Should not happen");
        } else if (extension instanceof TransportParametersCodec) {
          TransportParametersCodec codec = (TransportParametersCodec) extension;
          checkTransportParams(codec.getParameters());
        } else if (extension instanceof AlpnExtension) {
          AlpnExtension codec = (AlpnExtension) extension;
          checkAlpn(codec.getProtocols());
        } else {
          Logger.error("not handled extension received " + extension.toString());
        }
      }
    }

    @Override
    public void onHandshakeKeysReady() {
      // Derives handshake keys from the negotiated cipher suite, then raises the phase to
      // HasHandshakeKeys unless it is already further along.
      ClientConnection.this.computeHandshakeKeys(tlsEngine, tlsEngine.getCipherSuite());
      HandshakeState newState = (HandshakeState) phase.updateAndGet(
          (UnaryOperator<HandshakeState>) ClientTlsCallbacks::toHasHandshakeKeys);
      Logger.check(
          newState == HandshakeState.HasHandshakeKeys,
          "Handshake state cannot be set to HasHandshakeKeys");
    }
  }
}
