package storage.tree;

import java.io.IOException;
import java.util.List;

import p2p.core.BlockStore;
import p2p.core.Link;
import p2p.core.PlainLink;
import p2p.core.SecureLink;

/**
 * reference to the generator for a node (file or directory)
 */
public interface TreeBuilders {

    /**
     * building a directory node
     */
    public static PlainLink buildDirectory(BlockStore blockStore, String name, List<? extends Link> children) {

        // Directory node is stored in blockStore before its link is returned.
        return DirectoryBuilder.createDirectory(blockStore, name, children);
    }

    /**
     * Reads the stream until the reader reports end of input.
     */
    public static SecureLink buildFile(BlockStore blockStore, String name, ProgressTrackingReader data)
            throws IOException {

        return DirectoryBuilder.createFile(blockStore, name, data);
    }
}
