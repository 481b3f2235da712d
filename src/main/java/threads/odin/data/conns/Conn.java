package threads.odin.data.conns;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import host.Hop;
import p2p.core.Address;
import p2p.core.PublicKey2;

/**
 * A peer connected to this node: its peer id and its address as a binary multiaddr.
 */
@Entity
public class Conn {
    @PrimaryKey
    @NonNull
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public final byte[] peerId;

    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    public final byte[] raw;

    public Conn(@NonNull byte[] peerId, byte[] raw) {
        this.peerId = peerId;
        this.raw = raw;
    }

    @NonNull
    public static Conn create(@NonNull Address address) {
        return new Conn(PublicKey2.toBytes(address.peerId()), Hop.encode(address));
    }

    @NonNull
    public Address getAddress() {
        return Hop.decode(raw);
    }
}
