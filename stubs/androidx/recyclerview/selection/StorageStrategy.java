/* Part of the small recyclerview-selection replacement (see SelectionTracker): keeps a selection in a Bundle. */
package androidx.recyclerview.selection;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The library's long storage checks a stored type entry and returns null when the entries are
 * absent, but this one reads its own "keys" array with neither check, and it offers no string or
 * parcelable storage.
 */
public abstract class StorageStrategy<K> {
    private static final String KEYS = "keys";

    @NonNull
    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>() {
            @NonNull
            @Override
            public Bundle asBundle(@NonNull Selection<Long> selection) {
                long[] keys = new long[selection.size()];
                int i = 0;
                for (long key : selection) {
                    keys[i++] = key;
                }
                Bundle bundle = new Bundle();
                bundle.putLongArray(KEYS, keys);
                return bundle;
            }

            @NonNull
            @Override
            public Selection<Long> asSelection(@NonNull Bundle state) {
                Selection<Long> selection = new Selection<>();
                for (long key : state.getLongArray(KEYS)) {
                    selection.keys.add(key);
                }
                return selection;
            }
        };
    }

    @NonNull
    public abstract Bundle asBundle(@NonNull Selection<K> selection);

    @NonNull
    public abstract Selection<K> asSelection(@NonNull Bundle state);
}
