package quic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class Lists2 {

    public static List listOf(Object... objs) {
        ArrayList<Object> list = new ArrayList<>(objs.length);
        for (Object o : objs) {
            // A null element throws here, so no partly filled list is ever returned.
            Objects.requireNonNull(o);
            list.add(o);
        }
        return Collections.unmodifiableList(list);
    }
}
