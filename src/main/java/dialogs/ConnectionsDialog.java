/*
 * Supplies ListDialog with the connections title and the view model's connection list, so the
 * shared dialog shows the connected peers and refreshes as that LiveData changes.
 */
package dialogs;

import androidx.lifecycle.LiveData;

import app.transfer.TransferViewModel;
import threads.odin.R;

/**
 * Lists the connected peers.
 */
public class ConnectionsDialog extends ListDialog {
    public static final String TAG = ConnectionsDialog.class.getSimpleName();

    public static ConnectionsDialog newInstance() {
        return new ConnectionsDialog();
    }

    @Override
    int title() {
        return R.string.connections;
    }

    @Override
    LiveData<?> items(TransferViewModel viewModel) {
        return viewModel.getConnections();
    }
}
