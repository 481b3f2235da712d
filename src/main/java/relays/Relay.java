package relays;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import host.Hop;
import p2p.core.Address;
import p2p.core.PublicKey2;

/**
 * A relay this node holds a reservation on: its peer id and its address as a binary multiaddr.
 */
@Entity
public class Relay {
    @PrimaryKey
    @NonNull
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public final byte[] peerId;

    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public final byte[] raw;

    public Relay(@NonNull byte[] peerId, byte[] raw) {
        this.peerId = peerId;
        this.raw = raw;
    }

    @NonNull
    public static Relay create(@NonNull Address address) {
        return new Relay(PublicKey2.toBytes(address.peerId()), Hop.encode(address));
    }

    @NonNull
    public Address getAddress() {
        return Hop.decode(raw);
    }
}
