/*
 * Immutable record for one stored file; getName and getCid return the same values as the generated
 * accessors name() and cid(), under getter names.
 */
package files;

import androidx.annotation.Nullable;

import p2p.core.Cid;

/**
 * One row of the Files database: a picked file, its size and, once stored, the cid of its content.
 */
public record FileRecord(long idx, String name, String mimeType, @Nullable Cid cid, long size) {

    public String getName() {
        return name;
    }

    @Nullable
    public Cid getCid() {
        return cid;
    }
}
