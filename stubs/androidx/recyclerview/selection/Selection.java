/* Part of the small recyclerview-selection replacement (see SelectionTracker): the selected keys. */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Unlike the library's Selection, this one has no contains or isEmpty, so callers ask
 * SelectionTracker.isSelected instead.
 */
public class Selection<K> implements Iterable<K> {
    final Set<K> keys = new LinkedHashSet<>();

    public int size() {
        return keys.size();
    }

    @NonNull
    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }
}
