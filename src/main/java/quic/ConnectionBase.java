/*
 * Holds the packet protection keys of the three packet number spaces, plus the version, the role
 * and a log label shared by client and server subclasses. Keys are installed in handshake order:
 * Initial keys from the client's original destination id, then Handshake and App keys from the TLS
 * traffic secrets. The App receive keys are later rotated by setKeyPhase when the peer changes key
 * phase. releaseResources clears them all.
 */
package quic;

import java.util.concurrent.atomic.AtomicInteger;

import tech.kwik.agent15.TlsConstants.CipherSuite;
import tls.TrafficSecrets;

/**
 * Version, role, label and the send and receive keys of each packet number space.
 */
abstract class ConnectionBase {
    /**
     * Shared by all connections, so each label gets a distinct number, for example client-1 and
     * then server-2.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    protected final int version;
    protected final boolean isClient;
    protected final String id;
    /**
     * Indexed by PacketNumberSpace ordinal. A null slot means no keys have been set yet, or they
     * were released.
     */
    private final PacketKeys[] sendKeys = new PacketKeys[3];
    private final PacketKeys[] receiveKeys = new PacketKeys[3];

    protected ConnectionBase(int version, boolean isClient) {
        this.version = version;
        this.isClient = isClient;
        this.id = (isClient ? "client-" : "server-") + COUNTER.incrementAndGet();
    }

    final PacketKeys getSendKeys(PacketNumberSpace space) {
        return sendKeys[space.ordinal()];
    }

    final void setSendKeys(PacketNumberSpace space, PacketKeys keys) {
        sendKeys[space.ordinal()] = keys;
    }

    final PacketKeys getReceiveKeys(PacketNumberSpace space) {
        return receiveKeys[space.ordinal()];
    }

    /**
     * The peer moved to the next key phase: the receive keys follow it.
     */
    final void setKeyPhase(PacketNumberSpace space, int keyPhase) {
        PacketKeys keys = receiveKeys[space.ordinal()];
        // Does nothing before keys exist or when the phase already matches, so repeated calls with
        // the same phase rotate the keys only once.
        if (keys != null && keys.getKeyPhase() != keyPhase) {
            receiveKeys[space.ordinal()] = PacketKeys.nextGeneration(version, keys);
        }
    }

    /**
     * The Initial keys come from the destination id of the client's first Initial packet.
     */
    final void setDestinationConnectionId(Number originalDestinationId) {
        byte[] id = Bytes.toBytes(originalDestinationId);
        // Both roles derive from the same id, with the role flag flipped between send and receive,
        // so each side's send keys match the peer's receive keys.
        setSendKeys(PacketNumberSpace.Initial, PacketKeys.fromInitialSecret(version, id, isClient));
        receiveKeys[PacketNumberSpace.Initial.ordinal()] = PacketKeys.fromInitialSecret(version, id, !isClient);
    }

    final void computeHandshakeKeys(TrafficSecrets secrets, CipherSuite cipherSuite) {
        // As with the Initial keys, the flag one side passes for its send keys is the one the peer
        // passes for its receive keys, so the two directions pair up.
        setSendKeys(PacketNumberSpace.Handshake, PacketKeys.fromHandshakeSecrets(version, !isClient, secrets));
        receiveKeys[PacketNumberSpace.Handshake.ordinal()] = PacketKeys.fromHandshakeSecrets(version, isClient, secrets);
    }

    final void computeApplicationKeys(TrafficSecrets secrets, CipherSuite cipherSuite) {
        setSendKeys(PacketNumberSpace.App, PacketKeys.fromApplicationSecrets(version, !isClient, secrets));
        receiveKeys[PacketNumberSpace.App.ordinal()] = PacketKeys.fromApplicationSecrets(version, isClient, secrets);
    }

    void releaseResources() {
        // Afterwards the getters return null for every space, which callers must treat as having
        // no keys.
        for (PacketNumberSpace space : PacketNumberSpace.all()) {
            setSendKeys(space, null);
            receiveKeys[space.ordinal()] = null;
        }
    }
}
