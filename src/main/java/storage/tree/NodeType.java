package storage.tree;

/**
 * Type of a node inside a tree block
 */
public enum NodeType {
    /**
     * The node is a file
     */
    FID, DIR, RAW;

    /**
     * These byte values are written into every node. Changing them changes all serialized bytes
     * and cids.
     */
    static byte toByte(NodeType nodeType) {
        switch (nodeType) {
            case FID:
                return 1;
            case DIR:
                return 2;
            case RAW:
                return 0;
        }
        throw new IllegalStateException("Illegal type " + nodeType);
    }
}
