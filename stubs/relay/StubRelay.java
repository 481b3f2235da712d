/* Stand-in for a libp2p circuit relay v2 server on this machine (see the class comment and README.md). */
package relay;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;

import host.Hop;
import host.Reservation;
import host.pb.Circuit;
import p2p.core.Address;
import p2p.core.ControlMessage;
import p2p.core.PeerTrustManager;
import p2p.core.PrivateIdentity;
import p2p.core.Protocol;
import p2p.core.ProtocolMap;
import p2p.core.StreamHandler;
import p2p.core.TlsCertificate;
import quic.ConnectionDispatcher;
import quic.QuicStream;
import util.Logger;

/**
 * Stand-in for a libp2p relay, for local runs and tests: a QUIC endpoint on 127.0.0.1 that speaks
 * the libp2p ALPN and answers circuit relay v2 RESERVE requests (multistream-select, then
 * HopMessage) with a STATUS OK carrying its own address and an expiry one hour ahead. It relays
 * no traffic. main prints its bootstrap setting: "peerId 127.0.0.1 port".
 */
public final class StubRelay implements StreamHandler {
    private static final String TAG = StubRelay.class.getSimpleName();
    private final Address address;
    private final ConnectionDispatcher dispatcher;

    public StubRelay(int port) throws IOException, GeneralSecurityException {
        PrivateIdentity identity = Reservation.generateIdentity();
        TlsCertificate certificate = TlsCertificate.generate(identity);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramSocket socket = new DatagramSocket(port, loopback);
        address = Address.of(identity.getPublicKey(), new InetSocketAddress(loopback, socket.getLocalPort()));
        dispatcher = new ConnectionDispatcher(socket, new PeerTrustManager(),
                certificate.getCertificate(), certificate.getPrivateKey(), peer -> Logger.info(TAG, "closed " + peer));
        ProtocolMap handlers = new ProtocolMap();
        handlers.put(ControlMessage.parse(Hop.MULTISTREAM), new Echo(Hop.MULTISTREAM));
        handlers.put(ControlMessage.parse(Hop.PROTOCOL), this);
        dispatcher.registerProtocol(Protocol.libp2p.name(),
                Reservation.libp2p(handlers, peer -> Logger.info(TAG, "connected " + peer)));
        dispatcher.start();
    }

    public static void main(String[] args) throws Exception {
        StubRelay relay = new StubRelay(args.length > 0 ? Integer.parseInt(args[0]) : 4001);
        System.out.println(relay.address.getPeerId().toPeerId() + " 127.0.0.1 " + relay.address.getPort());
        Thread.currentThread().join();
    }

    public Address getAddress() {
        return address;
    }

    public void close() {
        dispatcher.close();
    }

    @Override
    public void onOpen(QuicStream stream) {
    }

    @Override
    public void onReset(QuicStream stream) {
    }

    @Override
    public void onData(QuicStream stream, byte[] data) throws Exception {
        Circuit.HopMessage.Builder reply = Circuit.HopMessage.newBuilder().setType(Circuit.HopMessage.Type.STATUS);
        // A circuit relay v2 server also serves CONNECT on this protocol, but here every type
        // other than RESERVE gets UNEXPECTED_MESSAGE.
        if (Circuit.HopMessage.parseFrom(data).getType() == Circuit.HopMessage.Type.RESERVE) {
            // The reservation carries no signed voucher and the reply sets no limit, only an
            // expiry in Unix seconds and this relay's single encoded loopback address.
            reply.setStatus(Circuit.Status.OK).setReservation(Circuit.Reservation.newBuilder()
                    .setExpire(System.currentTimeMillis() / 1000 + 3600)
                    .addAddrs(ByteString.copyFrom(Hop.encode(address))));
        } else {
            reply.setStatus(Circuit.Status.UNEXPECTED_MESSAGE);
        }
        stream.write(true, Hop.frame(reply.build().toByteArray()));
    }

    /**
     * The hop protocol line was read: confirm it by echoing it.
     */
    @Override
    public void onClose(QuicStream stream) {
        stream.write(false, Hop.line(Hop.PROTOCOL));
    }

    private record Echo(String protocol) implements StreamHandler {
        @Override
        public void onOpen(QuicStream stream) {
        }

        @Override
        public void onReset(QuicStream stream) {
        }

        @Override
        public void onData(QuicStream stream, byte[] data) {
        }

        @Override
        public void onClose(QuicStream stream) {
            stream.write(false, Hop.line(protocol));
        }
    }
}
