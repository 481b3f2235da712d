/*
 * Declares Room access to the Conn table: an insert that replaces the row with the same peer id,
 * deletion by peer id, and an observable list of rows.
 */
package threads.odin.data.conns;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import p2p.core.PeerId;

@Dao
public interface ConnDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertConn(Conn conn);

    @Query("DELETE FROM Conn WHERE peerId = :peerId")
    void deleteConn(PeerId peerId);

    @Query("SELECT peerId, raw FROM Conn")
    LiveData<List<Conn>> getConns();
}
