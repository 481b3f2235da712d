/*
 * Builds the Conns database by hand. createOpenHelper supplies a version-1 Room delegate that
 * creates, drops and validates the Conn table. The invalidation tracker watches that table for
 * LiveData queries, and connDao lazily creates one ConnDao_Impl that all callers share.
 */
package threads.odin.data.conns;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Hand-written equivalent of what room-compiler would generate for Conns, in the shape of
 * Relays_Impl.
 */
public final class Conns_Impl extends Conns {
    /**
     * Written into the Room master table on creation and passed as both the identity and the
     * legacy hash, so RoomOpenHelper rejects on open a database whose stored hash differs.
     */
    private static final String IDENTITY_HASH = "0fe1747e423f86920607e99645dccdf2";
    /**
     * Volatile for the double-checked creation in connDao.
     */
    private volatile ConnDao _connDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // peerId is the NOT NULL primary key and raw a nullable blob, which is what
                // onValidateSchema expects.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Conn` (`peerId` BLOB NOT NULL, `raw` BLOB, PRIMARY KEY(`peerId`))");
                _db.execSQL(RoomMasterTable.CREATE_QUERY);
                _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Conn`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the opened database and starts the invalidation tracker on it; without
                // this, the LiveData from getConns would not refresh.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columns = new HashMap<>(2);
                // Column arguments are name, type, not-null and primary-key position: peerId is
                // position 1 of the key, and raw (0) is not part of it.
                _columns.put("peerId", new TableInfo.Column("peerId", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("raw", new TableInfo.Column("raw", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _info = new TableInfo("Conn", _columns, new HashSet<>(0), new HashSet<>(0));
                final TableInfo _existing = TableInfo.read(_db, "Conn");
                // Any difference from the expected table makes the result invalid, and Room
                // reports the expected and found schemas in its error.
                if (!_info.equals(_existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "Conn(threads.odin.data.conns.Conn).\n"
                            + " Expected:\n" + _info + "\n Found:\n" + _existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the Conn table is tracked; the two empty maps mean no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "Conn");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread; the delete runs in a transaction, so trackers see the
        // table emptied.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Conn`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public ConnDao connDao() {
        // Fast path without locking once the field is set; the second null check inside the lock
        // stops two threads from each creating a DAO.
        if (_connDao != null) {
            return _connDao;
        } else {
            synchronized (this) {
                if (_connDao == null) {
                    _connDao = new ConnDao_Impl(this);
                }
                return _connDao;
            }
        }
    }
}
