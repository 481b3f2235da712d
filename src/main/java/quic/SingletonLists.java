package quic;

import java.util.List;

public abstract class SingletonLists {

    /**
     * Wraps a single element through Lists2.listOf.
     */
    public static List wrapAsList(Object element) {
        return Lists2.listOf(new Object[]{element});
    }
}
