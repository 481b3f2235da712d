/*
 * Supplies ListDialog with the relays title and the view model's relay list, so the shared dialog
 * shows reservation relays and refreshes as that LiveData changes.
 */
package dialogs;

import androidx.lifecycle.LiveData;

import app.transfer.TransferViewModel;
import threads.odin.R;

/**
 * Lists the relays that hold a reservation for this node.
 */
public class RelaysDialog extends ListDialog {
    public static final String TAG = RelaysDialog.class.getSimpleName();

    public static RelaysDialog newInstance() {
        return new RelaysDialog();
    }

    @Override
    int title() {
        return R.string.relays;
    }

    @Override
    LiveData<?> items(TransferViewModel viewModel) {
        return viewModel.getRelays();
    }
}
