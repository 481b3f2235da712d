/*
 * Maps selection keys back to adapter positions by scanning the adapter's current list; an idx
 * that is no longer listed gives NO_POSITION.
 */
package files;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemKeyProvider;

/**
 * Selection keys are the records' idx.
 */
public class FileItemKeyProvider extends ItemKeyProvider<Long> {
    private final FilesAdapter adapter;

    public FileItemKeyProvider(@NonNull FilesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getPosition(@NonNull Long key) {
        return adapter.getPosition(key);
    }
}
