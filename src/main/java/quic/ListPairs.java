package quic;

import java.util.List;

public abstract class ListPairs {

    /**
     * Both elements must be non-null; the returned list cannot be modified.
     */
    public static List listOfPair(Object fst, Object snd) {
        return Lists2.listOf(fst, snd);
    }
}
