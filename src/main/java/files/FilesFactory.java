/*
 * Gives the whole process one Room database named "files" on disk, built lazily with
 * double-checked locking on the application context. create makes records that are not stored yet,
 * and list reads all records through the DAO.
 */
package files;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import java.util.List;

import p2p.core.Cid;
import threads.odin.data.files.Files;

/**
 * Process-wide access to the Files database.
 */
public final class FilesFactory {
    private static volatile FilesFactory instance;
    private final Files files;

    private FilesFactory(Context context) {
        files = Room.databaseBuilder(context, Files.class, "files").build();
    }

    @NonNull
    public static FilesFactory from(@NonNull Context context) {
        if (instance == null) {
            synchronized (FilesFactory.class) {
                if (instance == null) {
                    instance = new FilesFactory(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A record that is not stored yet; the database gives it its idx on insert.
     */
    @NonNull
    public static FileRecord create(String name, String mimeType, @Nullable Cid cid, long size) {
        return new FileRecord(0, name, mimeType, cid, size);
    }

    @NonNull
    public Files getFiles() {
        return files;
    }

    @NonNull
    public List<FileRecord> list() {
        // Runs the query on the caller's thread. Room rejects main-thread queries unless the
        // builder allows them, and this one does not, so call it from a worker thread.
        return files.fileDao().getFiles();
    }
}
