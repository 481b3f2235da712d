/*
 * Robolectric tests of the app's node singleton, run end to end. start() tears down any running
 * IpfsNodeManager through reflection and builds a new one on a worker thread, so each test gets a
 * fresh node over the same app storage. A second, in-memory Reservation acts as a remote peer and
 * sends requests in the pns format built by request() over a QUIC connection to the first node's
 * loopback port. await() polls the Room-backed LiveData of connections and relays while pumping
 * the main looper. The relay test points the bootstrap config at a StubRelay before each start().
 */
package node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.ConfigFactory;
import conns.ConnsFactory;
import core.Multiaddrs;
import files.FilesFactory;
import host.Reservation;
import p2p.core.Address;
import p2p.core.BlockStore;
import p2p.core.Cid;
import p2p.core.Disposable;
import p2p.core.FileStore;
import p2p.core.Packet;
import p2p.core.Protocol;
import p2p.core.SecureLink;
import quic.ClientConnection;
import quic.QuicConnector;
import quic.QuicStream;
import quic.handler.FrameHandler;
import quic.handler.HandlerAdapter;
import relay.StubRelay;
import relays.RelaysFactory;
import util.Logger;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the task on a one-off thread and blocks for its result. get() wraps any exception from
     * the task in ExecutionException, and the shutdown in finally lets the thread end whether or
     * not the task failed.
     */
    private static <T> T background(Callable<T> task) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(task).get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * A fresh start of the process-wide node: the running one (if any) is closed first.
     */
    private IpfsNodeManager start() throws Exception {
        // The singleton is reset by writing its private static field. The old node's dispatcher is
        // closed first so it stops serving; the null then makes getInstance build a new node.
        Field field = IpfsNodeManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        IpfsNodeManager running = (IpfsNodeManager) field.get(null);
        if (running != null) {
            running.getNode().getDispatcher().close();
        }
        field.set(null, null);
        return background(() -> IpfsNodeManager.getInstance(context));
    }

    /**
     * Off the main thread, as the app does: the relays database refuses the main thread.
     */
    private static void reserveHops(Reservation node) throws Exception {
        background(() -> {
            // background() returns only when reserveHops has returned, so the assertions that
            // follow see its outcome.
            node.reserveHops(100, 5);
            return null;
        });
    }

    private static <T> T await(LiveData<T> data, Predicate<T> done, int seconds) throws InterruptedException {
        // An active observer makes the LiveData deliver values. The empty callback is enough
        // because values are read through getValue().
        data.observeForever(value -> {
        });
        // Polls every 50 ms for at most seconds * 20 rounds, which is about the given seconds; 3
        // gives 60 rounds. Idling the main looper lets values posted from other threads land. The
        // last value is returned even when done never held, so it may be null.
        for (int i = 0; i < seconds * 20 && (data.getValue() == null || !done.test(data.getValue())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return data.getValue();
    }

    /**
     * One pns request: 2-byte type, varint length, payload; the reply has the same layout.
     */
    private static Packet request(ClientConnection connection, Disposable handle, short type, byte[] payload)
            throws Exception {
        // Each request gets its own stream. The Disposable returned by QuicConnector.connect also
        // serves as the FrameHandler that collects the reply.
        QuicStream stream = connection.openStream(new HandlerAdapter((FrameHandler) handle), true);
        // The header is sized exactly: 2 bytes of type plus the varint of the length. A 32-byte
        // payload needs a 1-byte varint, so the header is 3 bytes.
        ByteBuffer header = ByteBuffer.allocate(2 + Logger.varintSize(payload.length));
        header.putShort(type);
        Logger.writeVarint(header, payload.length);
        header.flip();
        ByteBuffer reply = stream.awaitResponse(20, header, ByteBuffer.wrap(payload));
        // The reply is read in the same order: status, varint length, then exactly that many
        // bytes.
        short status = reply.getShort();
        byte[] data = new byte[Logger.readVarint(reply)];
        reply.get(data);
        return Packet.of(status, data);
    }

    private static boolean contains(byte[] data, byte[] part) {
        // ISO-8859-1 maps each byte to one char and back, so a substring test on the strings is a
        // search for the byte sequence.
        return new String(data, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void startKeepsIdentityAndPublishes() throws Exception {
        IpfsNodeManager first = start();
        String peerId = first.getNode().getIdentity().toPeerId();
        assertEquals("pns://" + peerId, first.getPeerUri().toString());
        Field repo = IpfsNodeManager.class.getDeclaredField("repo");
        repo.setAccessible(true);
        // A non-null head shows the repo holds a published root right after start.
        assertNotNull(((BlockStore) repo.get(first)).getHead());

        // Restarting over the same storage must give back the same peer id, so the identity is
        // persisted rather than generated anew.
        IpfsNodeManager second = start();
        assertEquals(peerId, second.getNode().getIdentity().toPeerId());
    }

    @Test
    public void peerReadsPublishedListingOverPns() throws Exception {
        byte[] content = "a file shared over pns".getBytes(StandardCharsets.UTF_8);
        FileStore disk = new FileStore(context.getFilesDir());
        // The file is stored in the app's files directory and listed in the files database before
        // the node starts, so the node's listing can include it.
        SecureLink file = disk.addStream("text/plain", new ByteArrayInputStream(content), null, content.length);
        background(() -> FilesFactory.from(context).getFiles().fileDao()
                .insert(FilesFactory.create("a.txt", "text/plain", file.getCid(), content.length)));
        Reservation a = start().getNode();

        // Peer b has no addresses, an in-memory repo, no-op callbacks, an ephemeral port and a
        // fresh identity. Here it acts only as a client.
        Reservation b = Reservation.builder().addresses(new Multiaddrs()).repo(new FileStore())
                .onConnect(peer -> {
                }).onDisconnect(peer -> {
                }).onRelay(peer -> {
                }).onRelayRemoved(peer -> {
                }).config(ConfigFactory.create(context)).port(0).identity(Reservation.generateIdentity());
        Disposable handle = QuicConnector.connect(b, Protocol.pns, a.getIdentity(), InetAddress.getLoopbackAddress(), a.getPort());
        // b's dispatcher holds only this one outgoing connection, so its first element is the link
        // to a.
        ClientConnection connection = b.getDispatcher().getServerConnections().iterator().next();

        // HEAD takes an empty payload and answers OK with the root cid as bytes. Those same bytes
        // are then sent as a BLOCK request for the directory block.
        Packet head = request(connection, handle, Reservation.HEAD, new byte[0]);
        assertEquals(Reservation.OK, head.getType());
        Packet directory = request(connection, handle, Reservation.BLOCK, head.getPayload());
        // a must serve exactly the bytes that disk loads for the same cid, and the directory block
        // must contain the file's hash.
        assertArrayEquals(disk.load(Cid.fromBytes(head.getPayload())), directory.getPayload());
        assertTrue(contains(directory.getPayload(), file.getCid().getHash()));
        Packet block = request(connection, handle, Reservation.BLOCK, file.getCid().getHash());
        assertArrayEquals(disk.load(file.getCid()), block.getPayload());
        assertTrue(contains(block.getPayload(), content));
        // The test expects new byte[32] as a BLOCK payload to be answered NOT_FOUND, and type 9 to
        // be answered BAD_REQUEST.
        assertEquals(Reservation.NOT_FOUND, request(connection, handle, Reservation.BLOCK, new byte[32]).getType());
        assertEquals(Reservation.BAD_REQUEST, request(connection, handle, (short) 9, new byte[0]).getType());

        LiveData<List<threads.odin.data.conns.Conn>> conns = ConnsFactory.from(context).getConns().connDao().getConns();
        // a records the incoming connection under b's peer id and b's loopback port, so its first
        // row must print like this address.
        Address address = Address.of(b.getIdentity(), new InetSocketAddress(InetAddress.getLoopbackAddress(), b.getPort()));
        assertEquals(address.toString(), await(conns, list -> !list.isEmpty(), 20).get(0).toString());
        b.getDispatcher().close();
        // well below the 10 s idle timeout, so only the close can empty it in time
        assertTrue(await(conns, List::isEmpty, 3).isEmpty());
    }

    @Test
    public void reservesSlotOnRelayAndFailsWhileItIsDown() throws Exception {
        // A relay that is started and closed at once gives an address where nothing listens.
        StubRelay down = new StubRelay(0);
        down.close();
        Address gone = down.getAddress();
        ConfigFactory.setBootstrap(context, gone.getPeerId().toPeerId(), "127.0.0.1", gone.getPort());
        // start() rebuilds the node, so the node reads the bootstrap just set.
        Reservation node = start().getNode();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured during the attempt and restored in finally, even if reserveHops
        // throws.
        System.setErr(new PrintStream(log, true));
        try {
            reserveHops(node);
        } finally {
            System.setErr(err);
        }
        // The failed attempt is expected to leave a log line naming Reservation and no recorded
        // reservation.
        assertTrue(log.toString().contains("Reservation"));
        assertFalse(Reservation.hasReservations());

        StubRelay relay = new StubRelay(0);
        try {
            Address address = relay.getAddress();
            ConfigFactory.setBootstrap(context, address.getPeerId().toPeerId(), "127.0.0.1", address.getPort());
            node = start().getNode();
            reserveHops(node);
            // hasReservations is static, so it answers for the process rather than for one node
            // instance.
            assertTrue(Reservation.hasReservations());
            assertEquals(Set.of(address), node.reservationAddresses());
            LiveData<List<relays.Relay>> relays = RelaysFactory.from(context).getRelays().relayDao().getRelays();
            // The relay must also be written to the relays database.
            assertEquals(address.toString(), await(relays, list -> !list.isEmpty(), 20).get(0).toString());
            // kept alive past the 10 s idle timeout: the connection that holds the slot stays open
            ClientConnection held = node.getDispatcher().getServerConnections().iterator().next();
            // 13 s runs past the 10 s idle timeout with a 3 s margin.
            Thread.sleep(13000);
            assertTrue(held.isConnected());
            // A second reservation pass must keep the same single address and the same held
            // connection.
            reserveHops(node);
            assertEquals(Set.of(address), node.reservationAddresses());
            assertTrue(node.getDispatcher().getServerConnections().contains(held));
        } finally {
            relay.close();
        }
    }
}
