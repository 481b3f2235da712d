/*
 * Base for the list dialogs. Subclasses give a title resource and a LiveData taken from the
 * activity-scoped TransferViewModel, and onCreateDialog builds an AlertDialog whose adapter is
 * refilled whenever that LiveData changes.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import app.transfer.TransferViewModel;

/**
 * A dialog that lists the items of one of the view model's LiveData lists and follows its changes.
 */
abstract class ListDialog extends DialogFragment {

    abstract int title();

    abstract LiveData<?> items(TransferViewModel viewModel);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TransferViewModel viewModel = new ViewModelProvider(requireActivity()).get(TransferViewModel.class);
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        // Observed with the fragment as lifecycle owner, so updates stop when the fragment is
        // destroyed. Each change clears and re-adds the whole list; the value must be a List, or
        // the cast fails.
        items(viewModel).observe(this, items -> {
            adapter.clear();
            adapter.addAll((List<?>) items);
        });
        return new AlertDialog.Builder(requireContext()).setTitle(title()).setAdapter(adapter, null)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
