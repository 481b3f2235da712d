/*
 * Implements RelayDao directly on a RoomDatabase. Inserts and deletes go through one helper that
 * binds blob arguments and runs the statement in a transaction. getRelays returns a LiveData that
 * runs its query again whenever the Relay table changes.
 */
package relays;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import p2p.core.PeerId;

/**
 * Hand-written equivalent of what room-compiler would generate for RelayDao.
 */
public final class RelayDao_Impl implements RelayDao {
    private final RoomDatabase __db;

    public RelayDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Arguments bind in order to 1-based placeholders, and a null array binds SQL NULL; for
     * insertRelay, peerId goes to position 1 and raw to position 2.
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
        // Running the write inside a transaction lets the invalidation tracker see the Relay table
        // change when the transaction ends, so observers of getRelays reload.
        __db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertRelay(Relay relay) {
        execute("INSERT OR REPLACE INTO `Relay` (`peerId`,`raw`) VALUES (?,?)", relay.peerId, relay.raw);
    }

    @Override
    public void deleteRelay(PeerId peerId) {
        execute("DELETE FROM Relay WHERE peerId = ?", peerId.getBytes());
    }

    @Override
    public LiveData<List<Relay>> getRelays() {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT peerId, raw FROM Relay", 0);
        // The same acquired statement runs each time the tracker reports a Relay change while the
        // LiveData is active.
        return __db.getInvalidationTracker().createLiveData(new String[]{"Relay"}, false, () -> {
            try (Cursor cursor = DBUtil.query(__db, statement, false, null)) {
                List<Relay> result = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    result.add(new Relay(cursor.getBlob(0), cursor.isNull(1) ? null : cursor.getBlob(1)));
                }
                return result;
            }
        });
    }
}
