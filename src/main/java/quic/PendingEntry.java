/*
 * Immutable pair of a priority and a function with value semantics. equals, hashCode and toString
 * all read the same two-element array from fields(), so a new field only needs adding there.
 */
package quic;

import records.Frame;
import util.HashUtil;

import java.util.Arrays;
import java.util.function.Function;

final class PendingEntry extends Frame {
    private final int priority;
    private final Function action;

    PendingEntry(int priority, Function action) {
        this.priority = priority;
        this.action = action;
    }

    private boolean equalsImpl(Object other) {
        if(other == null) {
            return false;
        } else {
            // Equal only to an object of exactly this class whose priority and action both match
            // under Arrays.equals. Actions compare with their own equals, so two separately
            // created lambdas are never equal.
            return PendingEntry.class == other.getClass() && Arrays.equals(this.fields(), ((PendingEntry)other).fields());
        }
    }

    private Object[] fields() {
        return new Object[]{Integer.valueOf(this.priority), this.action};
    }

    @Override
    public final boolean equals(Object other) {
        return this.equalsImpl(other);
    }

    @Override
    public final int hashCode() {
        return HashUtil.hash(PendingEntry.class, this.fields());
    }

    public int priority() {
        return this.priority;
    }

    public Function action() {
        return this.action;
    }

    @Override
    public final String toString() {
        return HashUtil.format(this.fields(), PendingEntry.class, "priority;action");
    }
}
