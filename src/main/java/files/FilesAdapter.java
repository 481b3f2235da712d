/*
 * Shows the file records as rows and ties them to a selection tracker keyed by record idx.
 * setFiles replaces the list and redraws it, getPosition maps a key back to a row for
 * FileItemKeyProvider, and each holder keeps its row's idx so FileItemDetailsLookup can report the
 * key under a touch. excludeSelected hands the selected idx values to the view model for deletion
 * on a background thread.
 */
package files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.transfer.TransferViewModel;
import node.IpfsNodeManager;
import threads.odin.R;

/**
 * Rows of the files list: name and size; a selected row is shown activated.
 */
public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.FileViewHolder> {
    private final Context context;
    private List<FileRecord> files = new ArrayList<>();
    private SelectionTracker<Long> selectionTracker;

    public FilesAdapter(@NonNull Context context) {
        this.context = context;
    }

    public void setSelectionTracker(SelectionTracker<Long> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    public void setFiles(@NonNull List<FileRecord> files) {
        this.files = files;
        // Redraws every row, because no finer-grained change information is computed.
        notifyDataSetChanged();
    }

    /**
     * Linear scan over the current list; returns NO_POSITION when no record has that idx, for
     * example after the list has been replaced.
     */
    int getPosition(long idx) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).idx() == idx) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Takes the selected files out of the list and the published listing.
     */
    public void excludeSelected() {
        // setSelectionTracker must have been called, or this throws NullPointerException. The keys
        // are copied out before clearSelection, which empties the selection they are read from.
        long[] idxs = new long[selectionTracker.getSelection().size()];
        int i = 0;
        for (long idx : selectionTracker.getSelection()) {
            idxs[i++] = idx;
        }
        selectionTracker.clearSelection();
        // The context must be a FragmentActivity, or the cast fails; this is the same
        // activity-scoped view model the dialogs use.
        TransferViewModel viewModel = new ViewModelProvider((FragmentActivity) context).get(TransferViewModel.class);
        // Deletion runs on a new thread to keep database work off the main thread. The list shown
        // here changes only through a later call to setFiles.
        new Thread(() -> viewModel.deleteFiles(idxs)).start();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        FileRecord file = files.get(position);
        holder.idx = file.idx();
        holder.name.setText(file.getName());
        holder.size.setText(IpfsNodeManager.formatSize(file));
        // A missing tracker is tolerated here: every row is then shown as not selected.
        holder.itemView.setActivated(selectionTracker != null && selectionTracker.isSelected(file.idx()));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        /**
         * Rewritten on every bind, because holders are reused for other rows; getSelectionKey
         * reads it at call time.
         */
        long idx;

        FileViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.file_name);
            size = view.findViewById(R.id.file_size);
        }

        ItemDetailsLookup.ItemDetails<Long> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<>() {
                @Override
                public Long getSelectionKey() {
                    return idx;
                }
            };
        }
    }
}
