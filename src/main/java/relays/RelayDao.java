/*
 * Declares Room access to the Relay table: an insert that replaces any row with the same key,
 * deletion by peer id, and a LiveData list of every row.
 */
package relays;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import p2p.core.PeerId;

@Dao
public interface RelayDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertRelay(Relay relay);

    @Query("DELETE FROM Relay WHERE peerId = :peerId")
    void deleteRelay(PeerId peerId);

    @Query("SELECT peerId, raw FROM Relay")
    LiveData<List<Relay>> getRelays();
}
