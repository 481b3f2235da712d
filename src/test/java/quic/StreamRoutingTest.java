/*
 * Builds two bare ConnectionDispatchers on loopback UDP with fresh identities and opens client
 * connections between them by hand with ClientConnection.create. The server answers pns requests
 * with a Responder that raises the type by one and reverses the payload. It routes libp2p streams
 * through a Router, which settles the protocol name by multistream-select before passing data to
 * the matching StreamHandler. Everything the server side handles is recorded in served, so a test
 * can check both the reply and what the server saw, including that nothing ran for a refused
 * request.
 */
package quic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import crypto.ed25519.Ed25519Signer.KeyPair;
import p2p.core.ControlMessage;
import p2p.core.PeerTrustManager;
import p2p.core.PrivateIdentity;
import p2p.core.Protocol;
import p2p.core.ProtocolMap;
import p2p.core.PeerId;
import p2p.core.Router;
import p2p.core.StreamHandler;
import p2p.core.TlsCertificate;
import quic.handler.ConnectionFactory;
import tls.CipherSuites;
import util.Logger;

/**
 * Streams over UDP on 127.0.0.1: pns requests answered by the server's Responder, and libp2p
 * streams routed by multistream-select to the handler the ProtocolMap names.
 */
public class StreamRoutingTest {
    /**
     * The server-side record holds peer ids from the pns Responder and strings from the echo
     * handler. It stays empty when a request is refused.
     */
    private final BlockingQueue<Object> served = new LinkedBlockingQueue<>();
    private ConnectionDispatcher server;
    private ConnectionDispatcher client;
    private TlsCertificate clientCertificate;
    private PeerId serverId;
    private PeerId clientId;

    private static TlsCertificate certificate(KeyPair keys) throws Exception {
        return TlsCertificate.generate(new PrivateIdentity(new PeerId(keys.getPublicKey()), keys.getSecretSeed()));
    }

    private static ConnectionDispatcher dispatcher(TlsCertificate certificate) throws Exception {
        ConnectionDispatcher dispatcher = new ConnectionDispatcher(new DatagramSocket(0, InetAddress.getLoopbackAddress()),
                new PeerTrustManager(), certificate.getCertificate(), certificate.getPrivateKey(), address -> {
        });
        dispatcher.start();
        return dispatcher;
    }

    /**
     * declaredLength is written as given rather than taken from the payload, so a request can
     * claim more or fewer bytes than it carries. For example, "ping" with 10 declares 10 bytes but
     * sends 4.
     */
    private static ByteBuffer framed(short type, byte[] payload, int declaredLength) {
        ByteBuffer buffer = ByteBuffer.allocate(2 + Logger.varintSize(declaredLength) + payload.length);
        buffer.putShort(type);
        Logger.writeVarint(buffer, declaredLength);
        return buffer.put(payload).flip();
    }

    /**
     * One multistream-select message: the unsigned varint of the byte length, then the bytes. The
     * newline in a protocol name counts toward the length, so /echo/1.0.0\n is 12 bytes behind a
     * 1-byte prefix.
     */
    private static ByteBuffer line(String text) {
        byte[] bytes = text.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Logger.writeUvarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
        return ByteBuffer.wrap(out.toByteArray());
    }

    @Before
    public void setUp() throws Exception {
        KeyPair serverKeys = KeyPair.generate();
        KeyPair clientKeys = KeyPair.generate();
        serverId = new PeerId(serverKeys.getPublicKey());
        clientId = new PeerId(clientKeys.getPublicKey());
        clientCertificate = certificate(clientKeys);
        server = dispatcher(certificate(serverKeys));
        client = dispatcher(clientCertificate);
        // pns: the Responder answers type t with type t+1 and the payload reversed
        server.registerProtocol(Protocol.pns.name(), new ConnectionFactory(peer -> false, address -> {
        }, envelope -> {
            // The peer id comes from the envelope header, so served shows which client the server
            // identified.
            served.add(envelope.header().getPeerId());
            // The payload is cloned before the in-place reversal, so the envelope's bytes stay
            // unchanged. The loop swaps i with length-1-i over half the array, so an odd middle
            // byte stays in place; "ping" becomes "gnip".
            byte[] payload = envelope.getPayload().clone();
            for (int i = 0; i < payload.length / 2; i++) {
                byte b = payload[i];
                payload[i] = payload[payload.length - 1 - i];
                payload[payload.length - 1 - i] = b;
            }
            // getVersion() holds the request's type here, so a type 3 request is answered with
            // type 4.
            return p2p.core.Packet.of((short) (envelope.getVersion() + 1), payload);
        }));
        // libp2p: only /echo/1.0.0 is known; its handler echoes the data and ends the stream
        ProtocolMap handlers = new ProtocolMap();
        handlers.put(ControlMessage.parse("/echo/1.0.0"), new StreamHandler() {
            public void onOpen(QuicStream stream) {
            }

            public void onReset(QuicStream stream) {
            }

            public void onData(QuicStream stream, byte[] data) {
                served.add(new String(data));
                // The true in this write ends the stream after the echoed data.
                stream.write(true, ByteBuffer.wrap(data));
            }

            public void onClose(QuicStream stream) {
                served.add("protocol");
            }
        });
        Router router = new Router(handlers);
        server.registerProtocol(Protocol.libp2p.name(), new ProtocolConnectionFactory() {
            public ProtocolConnection createConnection(ServerConnection connection) {
                // Every libp2p stream gets a handler from HandshakeHandlerPipeline.wrap around the
                // same router.
                return () -> stream -> HandshakeHandlerPipeline.wrap(router);
            }

            public NetworkConfig getNetworkConfig() {
                return NetworkConfig.forLibp2p(100);
            }
        });
    }

    @After
    public void tearDown() {
        client.close();
        server.close();
    }

    private ClientConnection connect(NetworkConfig config) throws Exception {
        // Dials with the client identity, expects serverId, and offers only
        // TLS_AES_128_GCM_SHA256. Streams opened by the server get a NoOpCallback. The connection
        // belongs to the client dispatcher, and connect(20) completes before the test uses it.
        ClientConnection connection = ClientConnection.create(config, "localhost", serverId,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getSocket().getLocalPort()), 1,
                List.of(CipherSuites.TLS_AES_128_GCM_SHA256), new PeerTrustManager(),
                clientCertificate.getCertificate(), clientCertificate.getPrivateKey(),
                (Function<QuicStream, FrameHandler>) stream -> new ConnectionCallback.NoOpCallback(), client);
        connection.connect(20);
        return connection;
    }

    @Test
    public void pnsRequestIsAnsweredByTheResponder() throws Exception {
        QuicStream stream = ConnectionCallback.connect(connect(NetworkConfig.forPns(100)));
        ByteBuffer response = stream.awaitResponse(20, framed((short) 3, "ping".getBytes(), 4));
        assertEquals(4, response.getShort());
        assertEquals(4, Logger.readVarint(response));
        // The reply body is the rest of the backing array, starting at the current position.
        assertEquals("gnip", new String(response.array(), response.position(), response.remaining()));
        assertEquals(clientId, served.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void malformedPnsRequestGetsBadRequest() throws Exception {
        // The same connection is reused for both bad requests, so a refusal must not end the
        // connection.
        ClientConnection connection = connect(NetworkConfig.forPns(100));
        // the declared length exceeds the payload, then trailing bytes follow the payload
        for (int declared : new int[]{10, 2}) {
            ByteBuffer response = ConnectionCallback.connect(connection)
                    .awaitResponse(20, framed((short) 3, "ping".getBytes(), declared));
            // Both malformed shapes must be answered with 400 and an empty body, and the Responder
            // must never run.
            assertEquals(400, response.getShort());
            assertEquals(0, Logger.readVarint(response));
            assertEquals(0, response.remaining());
        }
        assertTrue(served.isEmpty());
    }

    /**
     * Collects what the server sends back on a libp2p stream, and whether it reset the stream.
     */
    private static final class Replies implements FrameHandler {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch reset = new CountDownLatch(1);

        public void onPayload(QuicStream stream, ByteBuffer payload) {
            data.write(payload.array(), payload.position(), payload.remaining());
        }

        /**
         * finished is released by onStart, and reset is released by onEnd.
         */
        public void onStart(QuicStream stream) {
            finished.countDown();
        }

        public void onEnd(QuicStream stream) {
            reset.countDown();
        }

        public boolean isComplete(QuicStream stream) {
            return false;
        }
    }

    @Test
    public void libp2pStreamIsRoutedByItsProtocol() throws Exception {
        ClientConnection connection = connect(NetworkConfig.forLibp2p(100));
        Replies replies = new Replies();
        // write(false, ...) sends the protocol line and the data without ending the stream from
        // this side.
        connection.openStream(replies, true).write(false, line("/echo/1.0.0\n"), line("hello"));
        assertTrue(replies.finished.await(20, TimeUnit.SECONDS));
        assertArrayEquals("hello".getBytes(), replies.data.toByteArray());
        // The test expects onClose's marker to appear in served before the echoed data.
        assertEquals("protocol", served.poll());
        assertEquals("hello", served.poll());

        Replies unknown = new Replies();
        connection.openStream(unknown, true).write(false, line("/unknown/1.0.0\n"), line("hello"));
        // An unknown protocol name must end the stream before any handler runs, so served stays
        // empty.
        assertTrue(unknown.reset.await(20, TimeUnit.SECONDS));
        assertTrue(served.isEmpty());
    }
}
