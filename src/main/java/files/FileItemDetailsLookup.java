/*
 * Maps a touch position to the selection key of the row under it, for the recyclerview-selection
 * library.
 */
package files;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The row under a touch, or null where there is none.
 */
public class FileItemDetailsLookup extends ItemDetailsLookup<Long> {
    private final RecyclerView recyclerView;

    public FileItemDetailsLookup(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<Long> getItemDetails(@NonNull MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view == null) {
            return null;
        }
        // Assumes every child of this RecyclerView holds a FilesAdapter.FileViewHolder; the key
        // reported is the idx that holder was last bound to.
        return ((FilesAdapter.FileViewHolder) recyclerView.getChildViewHolder(view)).getItemDetails();
    }
}
