/* Part of the small recyclerview-selection replacement (see SelectionTracker): finds the item under a touch. */
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemDetailsLookup<K> {
    @Nullable
    public abstract ItemDetails<K> getItemDetails(@NonNull MotionEvent e);

    /**
     * The library's ItemDetails also declares getPosition and hotspot checks, while this one asks
     * only for the key.
     */
    public abstract static class ItemDetails<K> {
        @Nullable
        public abstract K getSelectionKey();
    }
}
