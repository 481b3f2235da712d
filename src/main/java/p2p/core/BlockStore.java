/*
 * Block storage keyed by hash, plus one mutable head Cid. The two default methods hand the store
 * itself and their inputs to TreeBuilders and return the link it builds.
 */
package p2p.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import storage.tree.ProgressTrackingReader;
import storage.tree.TreeBuilders;

public interface BlockStore {
    Cid getHead();

    default PlainLink createLink(String name, List<? extends Link> children) {
        return TreeBuilders.buildDirectory(this, name, children);
    }

    /**
     * The source is wrapped in a ProgressTrackingReader carrying the read policy and maxSize
     * before the file is built.
     */
    default SecureLink addStream(String mimeType, InputStream source, ReadPolicy rp,
                                 long maxSize) throws IOException {
        return TreeBuilders.buildFile(this, mimeType,
                new ProgressTrackingReader(source, rp, maxSize));
    }

    void setHead(Cid cid);

    byte[] load(Hashed hash);

    void save(Hashed cid, byte[] data);
}
