/*
 * Room database of connected peers, mapping each Address to the Conn row of its peer.
 */
package threads.odin.data.conns;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;

import p2p.core.Address;

public abstract class Conns extends RoomDatabase {

    /**
     * A peer has one row, keyed by its peer id, which deletion matches on.
     */
    public void insert(@NonNull Address address) {
        connDao().insertConn(Conn.create(address));
    }

    public abstract ConnDao connDao();

    /**
     * Any address of the peer removes its row, as only the peer id is compared.
     */
    public void delete(@NonNull Address address) {
        connDao().deleteConn(address.getPeerId());
    }
}
