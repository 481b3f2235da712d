package storage.tree;

import java.util.Arrays;
import java.util.Objects;

import util.HashUtil;

public final class ChildEntry extends records.Frame {

    private final NodeType type;
    private final byte[] hash;
    private final long size;
    private final String name;

    public ChildEntry(
            NodeType type,
            byte[] hash,
            long size,
            String name) {
        // 32 bytes, matching the 33 bytes (type plus hash) that NodeSerializer counts per child.
        util.Logger.checkLength(hash.length, 32,
                "hash size must be 32");
        this.name = Objects.requireNonNull(name);
        util.Logger.checkArgument(size >= 0, "Invalid size");
        // Same name bound that NodeSerializer enforces.
        util.Logger.checkArgument(this.name.length() <= Short.MAX_VALUE, "Invalid name length");
        this.type = type;
        // The array is kept as given and getHash returns that same array.
        this.hash = hash;
        this.size = size;
    }

    @Override
    public final boolean equals(Object obj) {
        return equalsImpl(obj);
    }

    @Override
    public final int hashCode() {
        return HashUtil.hash(
                ChildEntry.class, values());
    }
    /**
     * all attribute values, in declaration order
     */
    private Object[] values() {
        return new Object[] {
                type
                ,hash
                ,size
                ,name
        };
    }
    /**
     * equal when the other object is a ChildEntry with equal attribute values
     */
    private boolean equalsImpl(Object other) {
        if (other == null) {
            return false;
        } else {
            // Requires the exact class rather than instanceof.
            if (ChildEntry.class != other.getClass()) {
                return false;

            } else {
                // cast to the tested type
                ChildEntry entry = (ChildEntry) other;
                return Arrays.deepEquals(this.values(), entry.values());
            }
        }
    }
    /**
     * @return the value of 'hash' attribute
     */
    public byte[] getHash() {
        return hash;
    }
    /**
     * @return the value of 'type' attribute
     */
    public NodeType getType() {
        return type;
    }
    /**
     * @return the value of 'size' attribute
     */
    public long size() {
        return size;
    }

    @Override
    public final String toString() {
        return HashUtil.format(values(), ChildEntry.class, "type;hash;size;name");
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
}
