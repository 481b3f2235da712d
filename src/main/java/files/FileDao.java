/*
 * Declares the database operations on file records: clearing all records, bulk delete by idx,
 * listing names and records, a lookup by idx that may return null, insert returning a long, and
 * setting a record's cid.
 */
package files;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import java.util.List;

import p2p.core.Cid;

public interface FileDao {
    void clear();

    void delete(long... idxs);

    List<String> names();

    /**
     * Newest first.
     */
    LiveData<List<FileRecord>> getLiveFiles();

    List<FileRecord> getFiles();

    @Nullable
    FileRecord getFile(long idx);

    long insert(FileRecord file);

    void setCid(long idx, Cid cid);
}
