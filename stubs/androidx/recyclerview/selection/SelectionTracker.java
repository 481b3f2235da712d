/*
 * Small working replacement for the part of androidx.recyclerview:recyclerview-selection that this
 * app calls (that library is served in no version to this build). Written from the callers: a long
 * press on an item selects it; while something is selected, a tap toggles an item.
 */
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
    private final String selectionId;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    private SelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                             ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
        this.selectionId = selectionId;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.storage = storage;
        GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(@NonNull MotionEvent e) {
                        K key = keyAt(e);
                        if (key != null) {
                            select(key);
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(@NonNull MotionEvent e) {
                        K key = keyAt(e);
                        if (key != null && hasSelection() && !deselect(key)) {
                            select(key);
                        }
                        return false;
                    }
                });
        // Only a long press and a tap are handled here, since the library's band, drag and mouse
        // selection are not wired in.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });
    }

    @Nullable
    private K keyAt(MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        return details == null ? null : details.getSelectionKey();
    }

    public void addObserver(@NonNull SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.keys.isEmpty();
    }

    @NonNull
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(@Nullable K key) {
        return selection.keys.contains(key);
    }

    /**
     * There is no selection predicate, so any key is accepted, while the library's Builder offers
     * withSelectionPredicate and asks it before a key changes state.
     */
    public boolean select(@NonNull K key) {
        if (!selection.keys.add(key)) {
            return false;
        }
        changed(key);
        return true;
    }

    public boolean deselect(@NonNull K key) {
        if (!selection.keys.remove(key)) {
            return false;
        }
        changed(key);
        return true;
    }

    public boolean clearSelection() {
        if (!hasSelection()) {
            return false;
        }
        List<K> keys = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : keys) {
            rebind(key);
        }
        changed();
        return true;
    }

    private void changed(K key) {
        rebind(key);
        changed();
    }

    private void changed() {
        for (SelectionObserver<K> observer : observers) {
            observer.onSelectionChanged();
        }
    }

    /**
     * This rebinds with a plain notifyItemChanged(position), while the library passes
     * SELECTION_CHANGED_MARKER as a payload so adapters can update only the selection look.
     */
    private void rebind(K key) {
        int position = keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (position != RecyclerView.NO_POSITION && adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    private String bundleKey() {
        return "androidx.recyclerview.selection:" + selectionId;
    }

    public void onSaveInstanceState(@NonNull Bundle state) {
        if (hasSelection()) {
            state.putBundle(bundleKey(), storage.asBundle(selection));
        }
    }

    public void onRestoreInstanceState(@Nullable Bundle state) {
        Bundle saved = state == null ? null : state.getBundle(bundleKey());
        if (saved == null) {
            return;
        }
        for (K key : storage.asSelection(saved)) {
            if (selection.keys.add(key)) {
                rebind(key);
            }
        }
        for (SelectionObserver<K> observer : observers) {
            observer.onSelectionRestored();
        }
    }

    /**
     * The library's SelectionObserver also has onItemStateChanged, onSelectionRefresh and
     * onSelectionCleared, and this tracker never sends any of them.
     */
    public abstract static class SelectionObserver<K> {
        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;

        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        @NonNull
        public SelectionTracker<K> build() {
            return new SelectionTracker<>(selectionId, recyclerView, keyProvider, detailsLookup, storage);
        }
    }
}
