/*
 * Room database whose only DAO is the FileDao over FileRecord.
 */
package threads.odin.data.files;

import androidx.room.RoomDatabase;

import files.FileDao;

public abstract class Files extends RoomDatabase {

    public abstract FileDao fileDao();
}
