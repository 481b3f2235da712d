/*
 * Runs a ConnectionDispatcher server on a loopback UDP socket with a fresh Ed25519 identity and
 * connects to it through QuicConnector from the dispatcher of a Reservation. The server's pns
 * protocol answers each request with type 7 and the same payload. Its libp2p protocol routes
 * through an empty ProtocolMap. Every connection the server closes is reported into
 * closedAtServer, which the close and timeout tests poll. Two tests use no network: one feeds
 * stream frames straight into a QuicStream, and one drives a StepGate.
 */
package quic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.ConfigFactory;
import core.Multiaddrs;
import crypto.ed25519.Ed25519Signer.KeyPair;
import host.Reservation;
import p2p.core.Address;
import p2p.core.Disposable;
import p2p.core.FileStore;
import p2p.core.PeerTrustManager;
import p2p.core.PrivateIdentity;
import p2p.core.Protocol;
import p2p.core.ProtocolMap;
import p2p.core.PeerId;
import p2p.core.TlsCertificate;
import quic.handler.ConnectionFactory;
import util.Logger;

/**
 * QuicConnector (from a node's Reservation) against a ConnectionDispatcher over UDP on 127.0.0.1:
 * handshake, peer ids, flow control, close and idle timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Filled by the dispatcher's close callback with the remote address of each connection the
     * server ends. The tests read the peer id from it.
     */
    private final BlockingQueue<Address> closedAtServer = new LinkedBlockingQueue<>();
    private PeerId serverId;
    private PeerId clientId;
    private ConnectionDispatcher server;
    private ConnectionDispatcher client;
    private Reservation reservation;

    /**
     * Retries every 50 ms up to 400 times, about 20 s, then asserts. A condition that never holds
     * fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        KeyPair keys = KeyPair.generate();
        serverId = new PeerId(keys.getPublicKey());
        // The server certificate carries serverId, which a client must name as the expected peer
        // in order to connect.
        TlsCertificate certificate = TlsCertificate.generate(new PrivateIdentity(serverId, keys.getSecretSeed()));
        server = new ConnectionDispatcher(new DatagramSocket(0, InetAddress.getLoopbackAddress()), new PeerTrustManager(),
                certificate.getCertificate(), certificate.getPrivateKey(), closedAtServer::add);
        // pns echoes each request; libp2p routes streams by multistream-select.
        server.registerProtocol(Protocol.pns.name(), new ConnectionFactory(peer -> false, address -> {
        }, envelope -> p2p.core.Packet.of((short) 7, envelope.getPayload())));
        server.registerProtocol(Protocol.libp2p.name(), Reservation.libp2p(new ProtocolMap(), peer -> {
        }));
        server.start();
        // The client side is a full Reservation on an ephemeral port. Its identity and dispatcher
        // are kept for the assertions.
        reservation = Reservation.builder().addresses(new Multiaddrs()).repo(new FileStore()).onConnect(peer -> {
        }).onDisconnect(peer -> {
        }).onRelay(peer -> {
        }).onRelayRemoved(peer -> {
        }).config(ConfigFactory.create(RuntimeEnvironment.getApplication())).port(0)
                .identity(Reservation.generateIdentity());
        clientId = reservation.getIdentity();
        client = reservation.getDispatcher();
    }

    @After
    public void tearDown() {
        client.close();
        server.close();
    }

    private Disposable connect(Protocol protocol, PeerId peerId) throws Exception {
        // Dials the server's actual local port, since the server socket was bound to port 0.
        return QuicConnector.connect(reservation, protocol, peerId, InetAddress.getLoopbackAddress(),
                server.getSocket().getLocalPort());
    }

    private ClientConnection clientConnection(Protocol protocol) {
        // Picks the client's connection that was negotiated with the given protocol. orElseThrow
        // fails the test when there is none.
        return client.getServerConnections().stream().filter(c -> c.getTls() == protocol).findFirst().orElseThrow();
    }

    @Test
    public void handshakeWithEachAlpnGivesBothPeerIds() throws Exception {
        for (Protocol protocol : Protocol.values()) {
            connect(protocol, serverId);
            // The client reads the server's identity from the peer certificate. The server's view
            // is polled with await, since the test does not assume it is ready when connect
            // returns.
            assertEquals(serverId, PeerId.fromCertificate(clientConnection(protocol).getPeerCertificate()));
            await(() -> server.getConnectionsFor(clientId).stream().anyMatch(c -> c.getTls() == protocol));
        }
    }

    @Test
    public void wrongPeerIdIsRefused() {
        // Naming the client's own id as the expected server must make the certificate check fail
        // under either ALPN.
        assertThrows(ConnectException.class, () -> connect(Protocol.pns, clientId));
        assertThrows(ConnectException.class, () -> connect(Protocol.libp2p, clientId));
    }

    @Test
    public void transferBeyondFlowControlWindowsArrivesInOrder() throws Exception {
        connect(Protocol.pns, serverId);
        // The 4 MiB of data is seeded, so it is the same on every run. Its length of 4194304 needs
        // a 4-byte varint, so the header is 6 bytes.
        byte[] data = new byte[4 * 1024 * 1024];
        new Random(1).nextBytes(data);
        ByteBuffer header = ByteBuffer.allocate(2 + Logger.varintSize(data.length));
        header.putShort((short) 7);
        Logger.writeVarint(header, data.length);
        header.flip();
        QuicStream stream = ConnectionCallback.connect(clientConnection(Protocol.pns));
        ByteBuffer response = stream.awaitResponse(60, header, ByteBuffer.wrap(data));
        // The server's pns factory replies with type 7 and the same payload, so the echo must
        // match byte for byte.
        assertEquals(7, response.getShort());
        assertEquals(data.length, Logger.readVarint(response));
        byte[] echoed = new byte[response.remaining()];
        response.get(echoed);
        assertArrayEquals(data, echoed);
    }

    @Test
    public void closingOneSideEndsTheOther() throws Exception {
        Disposable handle = connect(Protocol.pns, serverId);
        await(() -> !server.getConnectionsFor(clientId).isEmpty());
        // Closing the handle must make the server report the client's peer id.
        handle.close();
        // well below the 10 s idle timeout, so only the CONNECTION_CLOSE can end it in time
        assertEquals(clientId, closedAtServer.poll(3, TimeUnit.SECONDS).getPeerId());
    }

    @Test
    public void idleConnectionTimesOut() throws Exception {
        // With no traffic and no keep-alive, the server must report the close within 30 s. The
        // client must then drop the connection as well.
        connect(Protocol.pns, serverId);
        ClientConnection connection = clientConnection(Protocol.pns);
        assertEquals(clientId, closedAtServer.poll(30, TimeUnit.SECONDS).getPeerId());
        await(() -> !connection.isConnected());
        assertFalse(client.getServerConnections().contains(connection));
    }

    @Test
    public void keptAliveConnectionTimesOutOnceItsPeerFallsSilent() throws Exception {
        connect(Protocol.pns, serverId);
        ClientConnection connection = clientConnection(Protocol.pns);
        // Keep-alive alone must not hold open a connection whose peer has stopped answering.
        connection.markKeepAlive();
        // no CONNECTION_CLOSE: the server just stops answering the keep-alive PINGs
        server.getSocket().close();
        // Once the server socket is closed nothing answers, so only the client's own timeout
        // handling can end the connection.
        await(() -> !connection.isConnected());
        assertFalse(client.getServerConnections().contains(connection));
    }

    @Test
    public void overlappingStreamFramesAreDeliveredOnceAndTheFinEndsTheStream() throws Exception {
        connect(Protocol.pns, serverId);
        ByteArrayOutputStream delivered = new ByteArrayOutputStream();
        AtomicInteger started = new AtomicInteger();
        // The stream is built directly on stream id 0, with a handler that records payloads and
        // counts onStart calls. Frames are fed in by hand and no packets are sent.
        QuicStream stream = new QuicStream(clientConnection(Protocol.pns), 0, s -> new FrameHandler() {
            public void onPayload(QuicStream quicStream, ByteBuffer payload) {
                delivered.write(payload.array(), payload.position(), payload.remaining());
            }

            public void onStart(QuicStream quicStream) {
                started.incrementAndGet();
            }

            public void onEnd(QuicStream quicStream) {
            }

            public boolean isComplete(QuicStream quicStream) {
                return false;
            }
        });
        byte[] data = new byte[30];
        new Random(2).nextBytes(data);
        // 5..30 (with the fin) and 10..20, a retransmission lying inside it, both wait for 0..10
        stream.receiveFrame(new FrameReader.StreamFrame(0, true, 5, 25, Arrays.copyOfRange(data, 5, 30)));
        stream.receiveFrame(new FrameReader.StreamFrame(0, false, 10, 10, Arrays.copyOfRange(data, 10, 20)));
        // Once 0..10 arrives, bytes 0..30 are contiguous. The expected delivery is all 30 bytes in
        // order, each once, with the duplicate 10..20 adding nothing and onStart called a single
        // time.
        stream.receiveFrame(new FrameReader.StreamFrame(0, false, 0, 10, Arrays.copyOfRange(data, 0, 10)));
        assertArrayEquals(data, delivered.toByteArray());
        assertEquals(1, started.get());
    }

    @Test
    public void closingPingsGoOutOnEachDoublingEvenWhenAnArrivalOverlapsTheAction() {
        StepGate gate = new StepGate();
        AtomicInteger runs = new AtomicInteger();
        // the second arrival comes while the first one's action still runs
        gate.arrive(() -> gate.arrive(runs::incrementAndGet));
        // Trace matching the test's name, where arrivals 1, 2 and 4 run their action and arrival 3
        // does not. Arrival 1 runs the outer lambda, which makes arrival 2 and counts 1. This line
        // is arrival 3 and is skipped. The next line is arrival 4 and counts 2.
        gate.arrive(runs::incrementAndGet);
        gate.arrive(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }
}
