package quic;

import java.util.List;

public abstract class ObjectLists {

    /**
     * Wraps a single element through Lists2.listOf.
     */
    public static List listOf(Object element) {
        return Lists2.listOf(new Object[]{element});
    }
}
