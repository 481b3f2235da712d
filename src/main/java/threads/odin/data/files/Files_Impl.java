/*
 * Builds the Files database and its FileDao by hand. Every DAO call becomes SQL run through two
 * private helpers: read for FileRecord lists and write for statements in a transaction. The open
 * helper creates and validates the single FileRecord table, and the invalidation tracker reruns
 * getFiles for LiveData observers after each write.
 */
package threads.odin.data.files;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import files.FileDao;
import files.FileRecord;
import p2p.core.Cid;

/**
 * Written by hand in place of Room's generated code: the FileRecord table and its DAO.
 */
public final class Files_Impl extends Files {
    /**
     * Stored in the Room master table when the table is created and handed to RoomOpenHelper as
     * both the identity and the legacy hash; an existing database recorded with another value is
     * rejected on open.
     */
    private static final String HASH = "c3b1f0a4d2e5a6b7c8d9e0f1a2b3c4d5";
    /**
     * This column order fixes the cursor indexes that read uses: 0 idx, 1 name, 2 mimeType, 3 cid,
     * 4 size.
     */
    private static final String COLUMNS = "idx, name, mimeType, cid, size";

    private final FileDao fileDao = new FileDao() {
        @Override
        public void clear() {
            write("DELETE FROM FileRecord", false);
        }

        @Override
        public void delete(long... idxs) {
            // The longs are boxed into an Object array for SimpleSQLiteQuery.bind, which binds
            // them as integers.
            Object[] args = new Object[idxs.length];
            for (int i = 0; i < idxs.length; i++) {
                args[i] = idxs[i];
            }
            // One placeholder per index, so idxs {3, 7} runs DELETE ... WHERE idx IN (?,?) with 3
            // and 7 bound.
            write("DELETE FROM FileRecord WHERE idx IN ("
                    + String.join(",", Collections.nCopies(idxs.length, "?")) + ")", false, args);
        }

        @Override
        public List<String> names() {
            List<String> names = new ArrayList<>();
            // Returns every stored name; UploadFilesWorker passes this list to uniqueName to avoid
            // duplicate names.
            try (Cursor cursor = query("SELECT name FROM FileRecord", null)) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            }
            return names;
        }

        @Override
        public LiveData<List<FileRecord>> getLiveFiles() {
            // The tracker reruns getFiles off the main thread each time a write touches FileRecord
            // while the LiveData has active observers.
            return getInvalidationTracker().createLiveData(new String[]{"FileRecord"}, false, this::getFiles);
        }

        @Override
        public List<FileRecord> getFiles() {
            // Highest idx first; AUTOINCREMENT never reuses a value, so the newest record comes
            // first.
            return read("SELECT " + COLUMNS + " FROM FileRecord ORDER BY idx DESC");
        }

        @Nullable
        @Override
        public FileRecord getFile(long idx) {
            // idx is the primary key, so the list holds at most one element; an unknown idx gives
            // null.
            List<FileRecord> files = read("SELECT " + COLUMNS + " FROM FileRecord WHERE idx = ?", idx);
            return files.isEmpty() ? null : files.get(0);
        }

        @Override
        public long insert(FileRecord file) {
            // Returns executeInsert's row id, which is idx because an INTEGER PRIMARY KEY column
            // is SQLite's row id; a record without a cid stores NULL there until setCid runs.
            return write("INSERT INTO FileRecord (name, mimeType, cid, size) VALUES (?, ?, ?, ?)", true,
                    file.getName(), file.mimeType(), file.getCid() == null ? null : file.getCid().getHash(),
                    file.size());
        }

        @Override
        public void setCid(long idx, Cid cid) {
            // Stores the same getHash bytes that insert writes, and read turns them back into a
            // Cid with Cid.fromBytes.
            write("UPDATE FileRecord SET cid = ? WHERE idx = ?", false, cid.getHash(), idx);
        }
    };

    private List<FileRecord> read(String sql, Object... args) {
        List<FileRecord> files = new ArrayList<>();
        // Every caller selects COLUMNS, so indexes 0 to 4 line up with its order; a NULL cid
        // column yields a record with a null cid.
        try (Cursor cursor = query(sql, args)) {
            while (cursor.moveToNext()) {
                byte[] cid = cursor.getBlob(3);
                files.add(new FileRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cid == null ? null : Cid.fromBytes(cid), cursor.getLong(4)));
            }
        }
        return files;
    }

    /**
     * Runs in a transaction, so the invalidation tracker refreshes LiveData observers afterwards.
     */
    private long write(String sql, boolean insert, Object... args) {
        SupportSQLiteStatement statement = compileStatement(sql);
        SimpleSQLiteQuery.bind(statement, args);
        beginTransaction();
        try {
            // With insert set, the new row id is returned; otherwise the count of changed rows is
            // returned, which the callers here discard.
            long result = insert ? statement.executeInsert() : statement.executeUpdateDelete();
            setTransactionSuccessful();
            return result;
        } finally {
            endTransaction();
        }
    }

    @Override
    public FileDao fileDao() {
        return fileDao;
    }

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        RoomOpenHelper helper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                // idx is an autoincrementing key and size is NOT NULL; name, mimeType and cid may
                // be NULL.
                db.execSQL("CREATE TABLE IF NOT EXISTS `FileRecord` (`idx` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "`name` TEXT, `mimeType` TEXT, `cid` BLOB, `size` INTEGER NOT NULL)");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(HASH));
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `FileRecord`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // Records the open database and starts the invalidation tracker, on which
                // getLiveFiles depends for updates.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<>();
                // Arguments are name, type, not-null and primary-key position; together they must
                // equal what createAllTables produced, or validation fails.
                columns.put("idx", new TableInfo.Column("idx", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("cid", new TableInfo.Column("cid", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                TableInfo expected = new TableInfo("FileRecord", columns, new HashSet<>(), new HashSet<>());
                TableInfo existing = TableInfo.read(db, "FileRecord");
                return new RoomOpenHelper.ValidationResult(expected.equals(existing),
                        "FileRecord: expected " + expected + " found " + existing);
            }
        }, HASH, HASH);
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(helper).build());
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only FileRecord is tracked, with no shadow tables or views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "FileRecord");
    }

    @Override
    public void clearAllTables() {
        // Empties the table through the DAO's transactional write, so observers see the change.
        fileDao.clear();
    }
}
