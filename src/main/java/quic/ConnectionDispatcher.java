/*
 * Runs one receiver thread on a UDP socket and routes each datagram, by its first byte and parsed
 * connection ID, to a QuicConnection held in a map keyed by Integer IDs. An Initial packet with an
 * ID not in the map creates a ServerConnection, which is stored only after its first packet is
 * processed. One connection can sit under several IDs, so the collection views deduplicate through
 * sets. The local certificate, key, trust manager and protocol registry are held here for
 * connections to read. Probing sends random datagrams to an address until a deadline passes or a
 * datagram from that address arrives. start() must run before anything is received, and close()
 * shuts connections down before closing the socket.
 */
package quic;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

import util.Logger;
import p2p.core.Address;
import p2p.core.PeerId;

/**
 * Dispatches incoming datagrams to QUIC connections, probes address reachability and sends packets.
 */
public final class ConnectionDispatcher {

    /**
     * Several IDs may map to the same connection, through addConnectionId, so values() can hold
     * duplicates.
     */
    private final Map<Integer, QuicConnection> connections = new ConcurrentHashMap<>();
    /**
     * Declared raw, but removeClosedConnection only ever passes it a peer Address.
     */
    private final Consumer closeListener;
    private final Thread receiverThread;
    private final DatagramSocket socket;
    /**
     * Volatile because the receiver thread reads it in its loop condition while close runs on
     * another thread.
     */
    private volatile boolean closed = false;
    private final X509TrustManager trustManager;
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final ProtocolRegistry protocols = new ProtocolRegistry();
    /**
     * Shared by probing threads, which check it before each send, and the receiver thread, which
     * removes an address when anything arrives from it.
     */
    private final Set<InetSocketAddress> probeAddresses = ConcurrentHashMap.newKeySet();


    /**
     * Creates a dispatcher.
     *
     * @param socket       The bound UDP socket.
     * @param trustManager The trust manager for certificates.
     * @param certificate  The local TLS certificate.
     * @param privateKey   The local private key.
     * @param closeListener Called when a connection closes.
     */
    public ConnectionDispatcher(DatagramSocket socket, X509TrustManager trustManager, X509Certificate certificate, PrivateKey privateKey, Consumer<Address> closeListener) {
        this.socket = socket;
        this.closeListener = closeListener;
        this.trustManager = trustManager;
        this.certificate = certificate;
        this.privateKey = privateKey;
        // The thread is created but not started until start(); as a daemon it does not keep the
        // JVM alive.
        receiverThread = new Thread(this::receiveLoop, "receiver-loop");
        receiverThread.setDaemon(true);
    }

    /**
     * Stops processing and closes the socket immediately.
     */
    private void closeResources() {
        // closed is set before socket.close, so the IOException that unblocks receive() is not
        // logged as an error.
        try {
            connections.values().forEach(QuicConnection::markClosing);
            closed = true;
            receiverThread.interrupt();
            socket.close();
        } catch (Throwable t) {
            Logger.error(t);
        } finally {
            // In finally so the map is emptied even when marking connections or closing the socket
            // throws.
            connections.clear();
        }
    }

    private boolean hasConnection(Integer id) {
        return connections.containsKey(id);
    }

    private QuicConnection getConnection(Integer id) {
        return connections.get(id);
    }

    private void handleInitialPacket(InetSocketAddress socketAddress, Number packetId, byte firstByte, int startOfPacket, ByteBuffer in, long now) {
        try {
            // Keys come from the packet's own ID bytes, so no prior state is needed to decrypt a
            // first packet.
            LongHeaderPacket packet = PacketParser.parseInitial(in, packetId, firstByte, startOfPacket, 1, PacketKeys.fromInitialSecret(1, Bytes.toBytes(packetId), true), 0);
            if (packet != null) {
                ServerConnection serverConnection = new ServerConnection(this, packet.getVersion(), socketAddress, packet.getSourceConnectionId(), packetId);
                serverConnection.onPacketDecoded(packet);
                serverConnection.processPacket(packet, now);
                // Registered under the new connection's source ID only after processing succeeds;
                // any Throwable above means nothing is stored.
                addConnection(serverConnection, serverConnection.getSourceConnectionId());
            }
        } catch (Throwable e) {
            Logger.debug("Dropped invalid initial packet (no connection created) " + socketAddress);
        }
    }

    private void handleDatagram(long now, DatagramPacket datagramPacket) {
        // Any datagram from a probed address ends that probe, because sendRandomPackets stops once
        // the address leaves the set.
        probeAddresses.remove(datagramPacket.getSocketAddress());  // remove a probe
        // Limited by getLength because the receive buffer is reused, and bytes from an earlier,
        // longer datagram may remain past this one.
        ByteBuffer in = ByteBuffer.wrap(datagramPacket.getData(), 0, datagramPacket.getLength());
        int startOfPacket = in.position();
        byte firstByte = in.get();
        // For example 0xC3 (11000011) has the top bit set and is long header; 0x43 (01000011) has
        // top bits 01 and is short header; 0x03 is discarded.
        if ((firstByte & 0b10000000) == 0b10000000) { // long header
            handleLongHeaderPacket(firstByte, startOfPacket, in, now, (InetSocketAddress) datagramPacket.getSocketAddress());
        } else if ((firstByte & 0b11000000) == 0b01000000) { // short header
            handleShortHeaderPacket(firstByte, startOfPacket, in, now);
        } else {
            Logger.debug(" Invalid Quic packet (flags: " + firstByte + ") is discarded");
        }
    }

    private void handleLongHeaderPacket(byte firstByte, int startOfPacket, ByteBuffer in, long now, InetSocketAddress socketAddress) {
        // A null space means the type could not be parsed, and the datagram is dropped.
        PacketNumberSpace space = PacketParser.parseType(firstByte, 1, in);
        if (space == null) {
            return;
        }
        Number packetId = PacketParser.parseConnectionId(space, in);
        // A packet whose Integer ID matches no registered connection is dropped without logging.
        if (packetId instanceof Integer) { // must be a connection ID
            QuicConnection quicConnection = getConnection((Integer) packetId);
            if (quicConnection != null) {
                quicConnection.handlePacket(space, packetId, firstByte, startOfPacket, in, now);
            }
        } else {
            // Only a non-Integer ID in the Initial space may create a connection; other spaces are
            // just logged.
            if (space == PacketNumberSpace.Initial) {
                handleInitialPacket(socketAddress, packetId, firstByte, startOfPacket, in, now);
            } else {
                Logger.debug("initial new connection not supported  " + space.name());
            }
        }
    }

    private void handleShortHeaderPacket(byte firstByte, int startOfPacket, ByteBuffer in, long now) {
        PacketNumberSpace space = PacketNumberSpace.App;
        Number packetId = PacketParser.parseConnectionId(space, in); // Connection ID
        if (packetId == null) {
            return;
        }
        if (packetId instanceof Integer) { // must be a connection ID
            QuicConnection quicConnection = getConnection((Integer) packetId);
            if (quicConnection != null) {
                quicConnection.handlePacket(space, packetId, firstByte, startOfPacket, in, now);
            }
        }
    }

    private boolean removeConnectionIfMatches(QuicConnection connection, Integer packetId) {
        // Two-argument remove deletes only while the ID still maps to this exact connection, so a
        // stale connection cannot unregister a newer one under the same ID.
        return connections.remove(packetId, connection);
    }

    private void receiveLoop() {
        try {
            // A single 1500-byte buffer serves every receive; each datagram is handled before the
            // next receive overwrites it, and longer datagrams are truncated by the socket.
            byte[] buffer = new byte[1500];
            while (!closed) {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagramPacket); // blocking call
                // Per-datagram errors are caught here so one bad packet does not end the loop.
                try {
                    handleDatagram(System.currentTimeMillis(), datagramPacket);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        } catch (IOException e) { // happens when the socket is closed. No logging required
            // An IOException after close() is expected and skipped; any other IOException ends the
            // thread and is logged.
            if (!closed) Logger.error(e);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Active connections get closeNoError first; closeResources then runs 200 ms later on a
     * scheduled executor, and awaitTermination blocks the caller until that has finished.
     */
    public void close() {
        try {
            Collection<QuicConnection> connections = getActiveConnections();
            connections.forEach(QuicConnection::closeNoError);
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(this::closeResources, 200, TimeUnit.MILLISECONDS);
            executor.shutdown();
            if (!executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    public void start() {
        // Thread.start throws IllegalThreadStateException on a second call, so this runs once per
        // dispatcher.
        receiverThread.start();
    }


    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    ProtocolRegistry getProtocols() {
        return protocols;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns connected ClientConnection instances only; the set removes duplicates from
     * connections stored under several IDs, and the result is a fresh copy.
     */
    public Collection<ClientConnection> getServerConnections() {
        Set<ClientConnection> connections = new HashSet<>();
        Collection<QuicConnection> connections2 = getActiveConnections();
        for (QuicConnection connection : connections2) {
            if (connection instanceof ClientConnection) {
                ClientConnection serverConnection = (ClientConnection) connection;
                if (serverConnection.isConnected()) {
                    connections.add(serverConnection);
                }
            }
        }
        return connections;
    }

    public Collection<QuicConnection> getActiveConnections() {
        // A HashSet collapses a connection registered under several IDs into one entry, and
        // unconnected ones are left out.
        Set<QuicConnection> connections = new HashSet<>();
        Collection<QuicConnection> quicConnections = this.connections.values();
        for (QuicConnection connection : quicConnections) {
            if (connection.isConnected()) {
                connections.add(connection);
            }
        }
        return connections;
    }

    DatagramSocket getSocket() {
        return socket;
    }

    public void unregisterConnection(QuicConnection connection, Integer packetId) {
        // A failed removal is logged only when another connection now holds the ID; an ID already
        // absent is ignored.
        boolean removed = removeConnectionIfMatches(connection, packetId);
        if (!removed) {
            if (hasConnection(packetId)) {
                Logger.debug("Connection " + connection.id + " not removed, because " + getConnection(packetId) + " is still registered");
            }
        }
    }

    public void removeConnection(Integer packetId) {
        // Unlike unregisterConnection, removes whatever connection is stored under the ID.
        connections.remove(packetId);
    }


    /**
     * Sends random packets to the address until the time limit has passed
     * or the address is no longer being probed.
     *
     * @param address  The socket address.
     * @param timeLimit Deadline in ms.
     */
    public void sendRandomPackets(InetSocketAddress address, long timeLimit) {
        // Each call sends one 64-byte random datagram, sleeps 10 to 199 ms (nextInt(190) yields 0
        // to 189), then recurses; any exception, including InterruptedException from the sleep,
        // ends the probe silently. At about 105 ms per step, a 10 s deadline nests roughly 95
        // calls deep.
        if (System.currentTimeMillis() > timeLimit) {
            return;
        }
        if (!probeAddresses.contains(address)) {
            return;
        }
        try {
            byte[] data = new byte[64];
            new Random().nextBytes(data);
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length, address.getAddress(), address.getPort());
            socket.send(datagramPacket);
            Thread.sleep(10 + new Random().nextInt(190));
            if (!Thread.currentThread().isInterrupted()) {
                sendRandomPackets(address, timeLimit);
            }
        } catch (Throwable ignore) {
        }
    }


    /**
     * Probes whether an address is reachable.
     *
     * @param address  The address to test.
     * @param port     The port to test.
     * @param deadline Absolute deadline in ms.
     */
    public void probeAddress(InetAddress address, int port, long deadline) {
        InetSocketAddress socketAddress = new InetSocketAddress(address, port);
        // Blocks the caller until the deadline passes or a datagram from the address arrives;
        // finally removes the address even if sending throws.
        probeAddresses.add(socketAddress);
        try {
            sendRandomPackets(socketAddress, deadline);
        } finally {
            probeAddresses.remove(socketAddress);
        }
    }

    /**
     * Registers an additional connection id for an existing connection.
     *
     * @param connectionId              The id of the existing connection.
     * @param additionalCommunicationId The id to add.
     */
    public void addConnectionId(Integer connectionId, Integer additionalCommunicationId) {
        // Aliases the new ID to the connection found under the existing one; an unknown existing
        // ID adds nothing.
        QuicConnection connection = getConnection(connectionId);
        if (connection != null) {
            addConnection(connection, additionalCommunicationId);
        } else {
            Logger.debug("Cannot add additional cid to non-existing connection");
        }
    }

    public void registerProtocol(String alpn, ProtocolConnectionFactory factory) {
        protocols.register(alpn, factory);
    }

    public void addConnection(QuicConnection connection, Integer connectionId) {
        // put replaces any connection already stored under this ID.
        connections.put(connectionId, connection);
    }

    void removeClosedConnection(ServerConnection serverConnection) {
        // Every ID the connection lists is removed whether or not it still maps to this
        // connection.
        for (ConnectionIdEntry idEntry : serverConnection.getConnectionIds()) {
            connections.remove((Integer) idEntry.getConnectionId());
        }
        try {
            // The listener runs only for connections with a peer ID, and its exceptions are logged
            // instead of propagated.
            if (serverConnection.hasPeerId()) {
                closeListener.accept(serverConnection.getPeerAddress());
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * Returns the active connections created from incoming initial packets.
     *
     * @return the active server connections
     */
    public Collection<ServerConnection> getClientConnections() {
        // Filters the deduplicated active set down to connections created from incoming Initial
        // packets.
        Set<ServerConnection> connections = new HashSet<>();
        Collection<QuicConnection> connections2 = getActiveConnections();
        for (QuicConnection connection : connections2) {
            if (connection instanceof ServerConnection) {
                connections.add((ServerConnection) connection);
            }
        }
        return connections;
    }

    public Collection<ServerConnection> getConnectionsFor(PeerId publicKey) {
        Set<ServerConnection> connections = new HashSet<>();
        Collection<ServerConnection> connections2 = getClientConnections();
        for (ServerConnection connection : connections2) {
            // hasPeerId is checked first so getPeerId is read only when set; Objects.equals also
            // covers a null argument.
            if (connection.hasPeerId() && Objects.equals(connection.getPeerId(), publicKey)) {
                connections.add(connection);
            }
        }
        return connections;
    }

}
