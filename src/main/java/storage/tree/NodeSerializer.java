/*
 * Encodes one tree node as bytes: a type byte, then a varint child count, then for each child a
 * type byte, its 32-byte hash, a varint size and, for DIR or FID children, a length-prefixed name.
 * After the children come the node's varint size, its own length-prefixed name when it is DIR or
 * FID, and its length-prefixed inline data. serializedLength computes the exact byte count first,
 * so the buffer is allocated once. Both methods must stay in step, or put overruns the buffer or
 * the array ends in unused zero bytes.
 */
package storage.tree;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

public abstract class NodeSerializer extends records.Frame {

    public static byte[] serialize(NodeType type, List<ChildEntry> children, long size, String name, byte[] data) {
        Objects.requireNonNull(name);
        util.Logger.checkArgument(size >= 0, "Invalid size");
        Objects.requireNonNull(data);
        Objects.requireNonNull(children);
        util.Logger.checkArgument(name.length() <= Short.MAX_VALUE, "Max name length is " + Short.MAX_VALUE);
        util.Logger.checkArgument(data.length <= Short.MAX_VALUE, "Max data length is " + Short.MAX_VALUE);
        // Directory nodes carry children only, so any inline data is rejected.
        if(type == NodeType.DIR)
            util.Logger.checkArgument(data.length == 0, "Directory has no data");

        int wireSize = serializedLength(type, children, size, name, data);
        ByteBuffer buffer = ByteBuffer.allocate(wireSize);
        buffer.put(NodeType.toByte(type));
        util.Logger.writeVarint(buffer, children.size());
        for(ChildEntry child: children) {
            buffer.put(NodeType.toByte(child.getType()));
            // ChildEntry's constructor checks the hash length against 32, which is why
            // serializedLength counts 33 bytes per child together with the type byte.
            buffer.put(child.getHash());
            util.Logger.writeVarint(buffer, child.size());
            if (child.getType() == NodeType.DIR || child.getType() == NodeType.FID) {
                util.Logger.writeVarint(buffer, child.getName().getBytes().length);
                buffer.put(child.getName().getBytes());
            }
        }
        util.Logger.writeVarint(buffer, size);
        if (type == NodeType.DIR || type == NodeType.FID) {
            util.Logger.writeVarint(buffer, name.getBytes().length);
            buffer.put(name.getBytes());
        }
        util.Logger.writeVarint(buffer, data.length);
        buffer.put(data);
        // The buffer was sized exactly, so its backing array is the whole encoded node.
        return buffer.array();
    }
    private static int serializedLength(NodeType type, List<ChildEntry> children, long size,
                                                String name, byte[] data) {
        int length = 1; // byte (type)
        length += util.Logger.varintSize(children.size()); // varint (children count)
        length += util.Logger.varintSize(size); // varint (size)
        if (type == NodeType.DIR || type == NodeType.FID) {
            length += util.Logger.varintSize(name.getBytes().length); // varint (name length)
            length += name.getBytes().length;
        }
        length += util.Logger.varintSize(data.length);
        length += data.length;
        for(ChildEntry c: children) {
            length += 33; // hash + type
            length += util.Logger.varintSize(c.size());
            if (c.getType() == NodeType.DIR || c.getType() == NodeType.FID) {
                length += util.Logger.varintSize(c.getName().getBytes().length);
                length += c.getName().getBytes().length;
            }
        }
        return length;
    }
}
