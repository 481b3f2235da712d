/*
 * Concrete Room database behind Relays, holding one table, Relay, at schema version 2.
 * createOpenHelper builds the SQLite helper whose delegate creates, drops, validates and opens
 * that table, passing each lifecycle event on to any registered RoomDatabase callbacks. When the
 * database opens, the open connection is stored and invalidation tracking starts before the user
 * callbacks run, and the tracker watches only the Relay table. clearAllTables empties Relay inside
 * a transaction and refuses to run on the main thread. relayDao hands every caller the same lazily
 * built RelayDao_Impl.
 */
package threads.odin.data.relays;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import relays.RelayDao;
import relays.RelayDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class Relays_Impl extends Relays {
    private volatile RelayDao _relayDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version given to the delegate is the schema version, and the two hash strings passed
        // with it let RoomOpenHelper detect a mismatch between the stored schema and this one.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // peerId is the BLOB primary key, so two relays with the same peer id cannot
                // coexist; raw may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Relay` (`peerId` BLOB NOT NULL, `raw` BLOB, PRIMARY KEY(`peerId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the identity hash into Room's bookkeeping table so later opens can
                // compare it with the expected hash.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eeac11e07b160d59172da3df14899286')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Relay`");
                // mCallbacks can be null when no callbacks were registered, so each loop is
                // guarded.
                List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (final RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (final RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored and invalidation tracking is set up before user onOpen
                // callbacks run, so any query those callbacks issue already goes through a ready
                // database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (final RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(_db);
                    }
                }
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
                // The expected shape: peerId is a non-null BLOB at primary-key position 1, and raw
                // is a nullable BLOB with position 0, meaning it is not part of the key; there are
                // no foreign keys and no indices.
                final HashMap<String, TableInfo.Column> _columnsRelay = new HashMap<String, TableInfo.Column>(2);
                _columnsRelay.put("peerId", new TableInfo.Column("peerId", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRelay.put("raw", new TableInfo.Column("raw", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRelay = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRelay = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRelay = new TableInfo("Relay", _columnsRelay, _foreignKeysRelay, _indicesRelay);
                final TableInfo _existingRelay = TableInfo.read(_db, "Relay");
                // Any difference between this description and the table actually read from disk
                // fails validation, and the message shows both the expected and the found form so
                // the mismatch can be seen.
                if (!_infoRelay.equals(_existingRelay)) {
                    return new RoomOpenHelper.ValidationResult(false, "Relay(threads.odin.data.relays.Relay).\n"
                            + " Expected:\n" + _infoRelay + "\n"
                            + " Found:\n" + _existingRelay);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "eeac11e07b160d59172da3df14899286", "1f3af43e0eabb7a28f7c217279c8f3ec");
        // The configured factory builds the helper under the configured file name, with the Room
        // callback above attached so schema creation, migration and validation run through it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Blocking database work is rejected on the main thread before the writable database is
        // even opened.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction, and endTransaction in the finally block rolls it
            // back if execSQL throws before setTransactionSuccessful is reached.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Relay`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the Relay table is observed; there are no shadow tables and no views to map to
        // tables.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Relay");
    }

    @NonNull
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Records which converters the DAO declares it needs, keyed by the DAO class, so Room can
        // check that they were supplied.
        _typeConvertersMap.put(RelayDao.class, RelayDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @NonNull
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        // No auto-migration specs and no auto-migrations are declared, so both results stay empty.
        return _autoMigrationSpecsSet;
    }

    @NonNull
    @Override
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public RelayDao relayDao() {
        // Double-checked locking: the volatile read is the fast path, and the re-check inside
        // synchronized(this) makes sure only one RelayDao_Impl is built even when two threads race
        // on the first call.
        if (_relayDao != null) {
            return _relayDao;
        } else {
            synchronized (this) {
                if (_relayDao == null) {
                    _relayDao = new RelayDao_Impl(this);
                }
                return _relayDao;
            }
        }
    }
}
