/*
 * Implements ConnDao directly on a RoomDatabase. Writes share one helper that binds blob arguments
 * and commits in a transaction. getConns returns a LiveData that queries the Conn table again when
 * it changes.
 */
package threads.odin.data.conns;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import p2p.core.PeerId;

/**
 * Hand-written equivalent of what room-compiler would generate for ConnDao.
 */
public final class ConnDao_Impl implements ConnDao {
    private final RoomDatabase __db;

    public ConnDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    /**
     * Placeholders are 1-based, so args[0] binds to position 1; a null element binds SQL NULL,
     * which the nullable raw column accepts.
     */
    private void execute(String sql, byte[]... args) {
        __db.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = __db.compileStatement(sql);
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindBlob(i + 1, args[i]);
            }
        }
        // Committing in a transaction is what lets the invalidation tracker notice the change and
        // refresh getConns observers.
        __db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertConn(Conn conn) {
        execute("INSERT OR REPLACE INTO `Conn` (`peerId`,`raw`) VALUES (?,?)", conn.peerId, conn.raw);
    }

    @Override
    public void deleteConn(PeerId peerId) {
        // Matches the key that Conn.create stored from the bytes of the same PeerId.
        execute("DELETE FROM Conn WHERE peerId = ?", peerId.getBytes());
    }

    @Override
    public LiveData<List<Conn>> getConns() {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT peerId, raw FROM Conn", 0);
        return __db.getInvalidationTracker().createLiveData(new String[]{"Conn"}, false, () -> {
            try (Cursor cursor = DBUtil.query(__db, statement, false, null)) {
                // The list is sized from the row count; each row becomes a Conn, and raw stays
                // null when the column is NULL.
                List<Conn> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    result.add(new Conn(cursor.getBlob(0), cursor.isNull(1) ? null : cursor.getBlob(1)));
                }
                return result;
            }
        });
    }
}
