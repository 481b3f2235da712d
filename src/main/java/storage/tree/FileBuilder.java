package storage.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import p2p.core.BlockStore;
import p2p.core.Cid;
import p2p.core.Hashed;
import p2p.core.IdentityLink;
import p2p.core.Link;
import p2p.core.SecureLink;

interface FileBuilder {

    final int DIRECT_IPFS_COUNT = 1024;

    static SecureLink fromStream(String name, ProgressTrackingReader data,
                                 final BlockStore storage) throws IOException {
        // The cast holds because a FID node always yields a SecureLink.
        return (SecureLink) FileBuilder.buildNode(data, storage, NodeType.FID, name);
    }

    /**
     * Stores the data in chunks and returns the link to the node referencing them; data beyond
     * the direct chunks goes into a nested RAW node.
     */
    private static Link buildNode(ProgressTrackingReader data, BlockStore blockStore,
                                  NodeType type, String name) throws IOException {
        byte[] inlineData = util.Logger.EMPTY_BYTES;
        final List<ChildEntry> directIpfs = new ArrayList<>();
        long size = 0;
        // 32767 is Short.MAX_VALUE, the largest data NodeSerializer accepts.
        byte[] block = new byte[Short.MAX_VALUE];
        // At most 1024 chunks per node. Anything left goes into a nested RAW node.
        for (int i = 0; i < DIRECT_IPFS_COUNT && !data.isEof(); i++) {
            int r = data.read(block);
            // A read of 0 or -1 adds nothing. An empty stream yields a node with no children and
            // size 0.
            if (r > 0) {
                // Only when the first read already ends the input is the data kept inline, with no
                // separate chunk.
                if (data.isEof() && (i == 0)) {
                    // a single short chunk is stored inline in the node
                    inlineData = Arrays.copyOfRange(block, 0, r);
                    size += r;
                    break;
                }
                final Cid cid = storeChunk(blockStore, block, r);
                directIpfs.add(new ChildEntry(NodeType.RAW, cid.getHash(), r, ""));
                size += r;
            }
        }
        // The nested node's entry is the last child. Its size covers all data beneath it.
        if (!data.isEof()) {
            // We have more data to follow, create subtree to store all IPFS links
            final Link more = buildNode(data, blockStore, NodeType.RAW, "");
            directIpfs.add(new ChildEntry(NodeType.RAW, more.getCid().getHash(), more.size(), ""));
            size += more.size();
        }
        byte[] nodeData = NodeSerializer.serialize(type, directIpfs, size, name, inlineData);
        Cid cid = new Cid(Hashed.sha256(nodeData));
        blockStore.save(cid, nodeData);
        // Only the top-level FID node gets a SecureLink. Nested RAW nodes return an IdentityLink
        // with an empty name.
        if (type == NodeType.FID) {
            return new SecureLink(cid, size, name);
        }
        return new IdentityLink(cid, size, "");
    }
    private static Cid storeChunk(final BlockStore blockStore, byte[] chunk, int r) {
        // Only raw data without any padding or alignment
        byte[] data = NodeSerializer.serialize(NodeType.RAW,
                Collections.emptyList(), r, "", Arrays.copyOfRange(chunk, 0, r));
        Cid cid = new Cid(Hashed.sha256(data));
        blockStore.save(cid, data);
        return cid;
    }
}
