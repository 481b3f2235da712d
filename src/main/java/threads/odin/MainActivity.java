/*
 * Wires the activity to TransferViewModel's LiveData: messages become long toasts, the peer id
 * becomes the action bar subtitle, and every change to the relay list makes the view model
 * re-evaluate the mode.
 */
package threads.odin;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.transfer.TransferViewModel;
import threads.odin.ui.FilesFragment;

/**
 * Hosts the files screen, starts the node through the view model and shows its messages.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferViewModel viewModel = new ViewModelProvider(this).get(TransferViewModel.class);
        viewModel.getAddress().observe(this, this::showMessage);
        viewModel.getErrorMessage().observe(this, this::showMessage);
        viewModel.getSelectionText().observe(this, this::showMessage);
        viewModel.getPeerId().observe(this, peerId -> getSupportActionBar().setSubtitle(peerId));
        // The mode follows the reserved relays.
        viewModel.getRelays().observe(this, relays -> viewModel.refreshMode());
        // Runs only on first creation; after recreation the fragment manager restores
        // FilesFragment, and the activity-scoped view model, on which start was already called,
        // survives.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FilesFragment()).commit();
            // The node starts on its own thread, so onCreate does not block on it.
            new Thread(viewModel::start, "start").start();
        }
    }

    private void showMessage(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}
