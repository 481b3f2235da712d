/*
 * Builds directory nodes from child links and hands file creation to FileBuilder. createDirectory
 * turns each child into a ChildEntry and sums their sizes. It then serializes a DIR node with no
 * inline data, saves it under the SHA-256 of its bytes and returns a PlainLink to it.
 */
package storage.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import p2p.core.BlockStore;
import p2p.core.Cid;
import p2p.core.Hashed;
import p2p.core.Link;
import p2p.core.PlainLink;
import p2p.core.SecureLink;

public interface DirectoryBuilder {

    static PlainLink createDirectory(
            final BlockStore blockStore,
            final String name,
            final List<? extends Link> children) {

        final List<ChildEntry> childrenEntries = new ArrayList<>();
        long size = 0;
        for (Link c: children) {
            // Identity links are refused, so entries get only DIR or FID types; the total is the
            // sum of the child sizes, e.g. children of 10 and 20 bytes give 30.
            util.Logger.checkArgument(!c.isIdentity(), "Raw type can not be added to directory");
            size += c.size();
            childrenEntries.add(toEntry(c));
        }
        final byte[] data = NodeSerializer.serialize(NodeType.DIR,
                childrenEntries, size, name, util.Logger.EMPTY_BYTES);
        Cid cid = new Cid(Hashed.sha256(data));
        blockStore.save(cid, data);
        return new PlainLink(cid, size, name);
    }
    private static ChildEntry toEntry(Link cid) {
        // Plain links map to DIR and secure links map to FID; NodeSerializer writes a name only
        // for these two types.
        if (cid.isPlain()) {
            return new ChildEntry(NodeType.DIR, cid.getCid().getHash(), cid.size(), cid.getName());
        } else if (cid.isSecure()) {
            return new ChildEntry(NodeType.FID, cid.getCid().getHash(), cid.size(), cid.getName());
        } else if (cid.isIdentity()) {
            return new ChildEntry(NodeType.RAW, cid.getCid().getHash(), cid.size(), cid.getName());
        } else {
            throw new IllegalStateException("not supported link");
        }
    }

    static SecureLink createFile(
            BlockStore blockStore,
            String name,
            ProgressTrackingReader data) throws IOException {

        return FileBuilder.fromStream(name, data, blockStore);
    }
}
