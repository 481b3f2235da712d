/*
 * Base database type: insert turns an Address into a Relay row, and delete removes the row keyed
 * by that address's peer id, both through the abstract relayDao.
 */
package threads.odin.data.relays;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;

import p2p.core.Address;

import relays.Relay;
import relays.RelayDao;

public abstract class Relays extends RoomDatabase {

    public void insert(@NonNull Address address) {
        relayDao().insertRelay(Relay.create(address));
    }

    public abstract RelayDao relayDao();

    public void delete(@NonNull Address address) {
        relayDao().deleteRelay(address.getPeerId());
    }
}
