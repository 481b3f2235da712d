/*
 * Shows a given Uri as the message of an AlertDialog titled with the settings string.
 */
package dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import threads.odin.R;

/**
 * Shows the URI under which peers reach this node.
 */
public class OptionsDialog extends DialogFragment {
    public static final String TAG = OptionsDialog.class.getSimpleName();
    private static final String URI = "uri";

    /**
     * The Uri travels in the fragment arguments rather than in a field, because the framework
     * keeps arguments when the dialog is recreated.
     */
    public static OptionsDialog newInstance(@NonNull Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(URI, uri);
        OptionsDialog dialog = new OptionsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Uri uri = requireArguments().getParcelable(URI);
        // If the argument is missing, String.valueOf shows "null" rather than throwing.
        return new AlertDialog.Builder(requireContext()).setTitle(R.string.settings)
                .setMessage(String.valueOf(uri)).setPositiveButton(android.R.string.ok, null).create();
    }
}
