/* Part of the small recyclerview-selection replacement (see SelectionTracker): finds a key's adapter position. */
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

/**
 * The library's ItemKeyProvider also has getKey(position) and a scope constructor, but this one
 * only maps a key to a position.
 */
public abstract class ItemKeyProvider<K> {
    public abstract int getPosition(@NonNull K key);
}
