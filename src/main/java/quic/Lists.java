package quic;

import java.util.List;

public abstract class Lists {
    /**
     * Wraps the single item in a one-element array and builds the list from it.
     */
    public static List singletonList(Object item) {
        return Lists2.listOf(new Object[]{item});
    }
}
