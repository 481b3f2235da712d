/*
 * Room entity for one connected peer, keyed by its peer id bytes; create encodes an Address into
 * the row with Hop, and toString decodes it back for display.
 */
package threads.odin.data.conns;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import host.Hop;
import p2p.core.Address;

/**
 * A peer connected to this node: its peer id and its address as a binary multiaddr.
 */
@Entity
public class Conn {
    /**
     * The primary key is the raw peer id, so a peer has at most one row.
     */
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
        return new Conn(address.getPeerId().getBytes(), Hop.encode(address));
    }

    /**
     * The address as multiaddr text, which the dialogs list.
     */
    @NonNull
    @Override
    public String toString() {
        return Hop.decode(raw).toString();
    }
}
