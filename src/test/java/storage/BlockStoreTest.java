/*
 * Tests the content-addressed block store through FileStore. The store turns a byte stream or a
 * list of links into stored nodes and returns a link whose cid is derived from content. Most tests
 * then inspect the stored node's header bytes through typeAndChildren. Together they check inline
 * storage of small input, the fan-out of large input, progress reporting, directory links, short
 * reads, failed writes and ChildEntry equality.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import p2p.core.Cid;
import p2p.core.FileStore;
import p2p.core.PlainLink;
import p2p.core.SecureLink;
import storage.tree.ChildEntry;
import storage.tree.NodeType;
import util.Logger;

public class BlockStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Adds the bytes as text/plain with no progress callback, declaring the array length as the
     * stream size.
     */
    private static SecureLink add(FileStore store, byte[] data) throws IOException {
        return store.addStream("text/plain", new ByteArrayInputStream(data), null, data.length);
    }

    /**
     * Reads the type byte and the child count at the head of a stored node.
     */
    private static int[] typeAndChildren(FileStore store, Cid cid) {
        // Reads from the head of the node: the first byte is the type (1 for added content and 2
        // for a createLink node in these tests), then a varint child count.
        ByteBuffer node = ByteBuffer.wrap(store.load(cid));
        return new int[]{node.get(), Logger.readVarint(node)};
    }

    @Test
    public void smallInputStaysInlineAndEqualContentGivesEqualCid() throws IOException {
        FileStore store = new FileStore(folder.getRoot());
        byte[] data = "hello".getBytes();
        SecureLink link = add(store, data);
        assertEquals(5, link.size());
        // One entry in the store directory shows that five bytes produce a single block. The
        // type-1 node with zero children holds the content itself.
        assertEquals(1, folder.getRoot().list().length);
        assertArrayEquals(new int[]{1, 0}, typeAndChildren(store, link.getCid()));
        assertEquals(link.getCid(), add(store, data).getCid());
        // A single changed letter must change the cid, so the cid depends on the bytes and not
        // only on the length.
        assertTrue(!link.getCid().equals(add(store, "hellO".getBytes()).getCid()));
    }

    @Test
    public void largeInputGetsNestedNodeAndRisingProgress() throws IOException {
        FileStore store = new FileStore(folder.getRoot());
        // 32767 * 1024 + 10 = 33,553,418 bytes. That fills 1024 blocks of 32767 bytes and leaves
        // 10 bytes over, which is more than a single node holds directly.
        int total = 32767 * 1024 + 10;
        List<Integer> percents = new ArrayList<>();
        SecureLink link = store.addStream("application/octet-stream",
                new ByteArrayInputStream(new byte[total]), percents::add, total);
        assertEquals(total, link.size());
        // 1024 direct chunks plus the nested node holding the rest
        assertArrayEquals(new int[]{1, 1025}, typeAndChildren(store, link.getCid()));
        // Progress values must rise strictly, with no repeats, and the last one must be 100.
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.get(i - 1) < percents.get(i));
        }
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    public void createLinkBuildsDirectoryOfLinks() throws IOException {
        FileStore store = new FileStore(folder.getRoot());
        SecureLink a = add(store, new byte[]{1, 2, 3});
        SecureLink b = add(store, new byte[100]);
        PlainLink dir = store.createLink("Grüße", List.of(a, b));
        // A link's size is the sum of its children's sizes: 3 + 100 = 103, and for the outer link
        // 103 + 3 = 106.
        assertEquals(103, dir.size());
        assertArrayEquals(new int[]{2, 2}, typeAndChildren(store, dir.getCid()));
        // The same name and the same children rebuild the same cid, so directory nodes are
        // content-addressed too.
        assertEquals(dir.getCid(), store.createLink("Grüße", List.of(a, b)).getCid());
        PlainLink outer = store.createLink("outer", List.of(dir, a));
        assertEquals(106, outer.size());
    }

    @Test
    public void loadReturnsWhatWasSaved() throws IOException {
        try (FileStore store = new FileStore()) {
            Cid cid = new Cid(new byte[32]);
            // A cid that was never saved loads as null rather than throwing.
            assertNull(store.load(cid));
            store.save(cid, new byte[]{7, 8});
            assertArrayEquals(new byte[]{7, 8}, store.load(cid));
        }
    }

    @Test
    public void failedBlockWriteFailsTheAdd() throws IOException {
        File directory = folder.newFolder();
        FileStore store = new FileStore(directory);
        // The directory is deleted after the store is built, so every block write fails, and the
        // failure must reach the caller of addStream.
        directory.delete();
        assertThrows(UncheckedIOException.class, () -> add(store, "hello".getBytes()));
    }

    @Test
    public void shortReadsStillFillWholeBlocks() throws IOException {
        FileStore store = new FileStore(folder.getRoot());
        byte[] data = new byte[100000];
        // a pipe hands out 8 KB per read well before the end
        InputStream pipe = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 8192 bytes. If a short read were taken as the end of a block,
                // 100000 bytes would split into many more than four children.
                return super.read(b, off, Math.min(len, 8192));
            }
        };
        SecureLink link = store.addStream("application/octet-stream", pipe, null, data.length);
        assertEquals(data.length, link.size());
        // three full 32767-byte blocks and the rest
        assertArrayEquals(new int[]{1, 4}, typeAndChildren(store, link.getCid()));
    }

    @Test
    public void childEntriesWithEqualHashBytesAreEqual() {
        ChildEntry entry = new ChildEntry(NodeType.FID, new byte[32], 5, "a.txt");
        ChildEntry same = new ChildEntry(NodeType.FID, new byte[32], 5, "a.txt");
        // The two entries hold distinct arrays with equal contents, so equals and hashCode must
        // compare array contents; the HashSet lookup checks hashCode.
        assertEquals(entry, same);
        assertTrue(new HashSet<>(List.of(entry)).contains(same));
    }
}
