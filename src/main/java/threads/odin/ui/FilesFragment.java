/*
 * Screen listing transfer files, driven by a TransferViewModel shared with the host activity.
 * LiveData observers registered in onViewCreated push the file list, relay and connection counts,
 * busy state, enabled flag and mode label into the views. The floating button opens the system
 * document picker, and the picked URIs or clip data reach the view model on background threads. A
 * SelectionTracker over the list starts an action mode whose items exclude or export the selected
 * ids. Starting that mode turns the view model's enabled flag off, which hides the floating
 * button, and ending it turns the flag back on. onViewCreated must run before any handler, because
 * it assigns viewModel, adapter, fab and selectionTracker.
 */
package threads.odin.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.transfer.TransferViewModel;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import dialogs.ConnectionsDialog;
import dialogs.OptionsDialog;
import dialogs.RelaysDialog;

import files.FileItemDetailsLookup;
import files.FileItemKeyProvider;
import files.FilesAdapter;

import java.util.List;
import java.util.Objects;

import p2p.core.MimeType;

import threads.odin.R;
import util.Logger;

public class FilesFragment extends Fragment {
    private static final String TAG = FilesFragment.class.getSimpleName();
    /**
     * The launcher is registered in a field initializer because registration must happen before
     * the fragment reaches the started state; every result is routed to onFilePickerResult.
     */
    private final ActivityResultLauncher filePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onFilePickerResult((ActivityResult) result));
    private FilesAdapter adapter;
    private SelectionTracker selectionTracker;
    private TransferViewModel viewModel;
    private ExtendedFloatingActionButton fab;
    private ActionMode actionMode;
    /**
     * One debounce timestamp is shared by the bottom menu, the floating button and the action-mode
     * items. For example, a tap at 1000 ms is accepted, a tap at 1300 ms is ignored (300 < 500)
     * without moving the stamp, and a tap at 1600 ms is accepted again (600 ≥ 500).
     */
    private long lastClickTime = 0;

    private void openFilePicker() {
        try {
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE offers only documents that can be opened
            // as streams. EXTRA_ALLOW_MULTIPLE lets several picks come back as ClipData, and
            // EXTRA_EXCLUDE_SELF asks the picker not to list this app as a source.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType(MimeType.ALL.getMimeType());
            String[] mimetypes = {MimeType.ALL.getMimeType()};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            filePicker.launch(intent);
        } catch (Throwable throwable) {
            // If launching throws, for example because no activity handles the intent, the message
            // is reported through setAddress instead of crashing the screen.
            viewModel.setAddress(getString(R.string.no_app_found_to_open_action));
        }
    }

    /**
     * Copies the selected keys into an array sized from selection.size(), in the selection's
     * iteration order; a selection of {7, 3} gives a two-element array holding those ids, so the
     * selection can be cleared afterwards without losing them.
     */
    private static long[] toLongArray(@NonNull Selection<Long> selection) {
        long[] ids = new long[selection.size()];
        int i = 0;
        for (long id : selection) {
            ids[i] = id;
            i++;
        }
        return ids;
    }

    private ActionMode.Callback createActionModeCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // This runs however the action mode ends: by the close button, by
                // finishActionMode, or by the selection observer when the selection empties. It
                // clears the selection and turns the enabled flag back on so the floating button
                // returns, and dropping the reference lets the next selection start a fresh mode.
                try {
                    selectionTracker.clearSelection();
                    viewModel.setEnabled(true);
                    if (actionMode != null) {
                        actionMode = null;
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, e);
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == (R.id.action_exclude)) {
                    // Each action-mode item is debounced against the same 500 ms window as the
                    // other controls, and a repeated tap still reports the item as handled.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    adapter.excludeSelected();
                    return true;
                }
                if (id == (R.id.action_export)) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    exportSelection();
                    return true;
                }

                // Returning false leaves any other item unhandled.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate((R.menu.transfers_menu), menu);
                // Setting enabled to false hides the floating button through the enabled observer
                // while the action mode is showing.
                viewModel.setEnabled(false);
                return true;
            }

        };
    }

    private void exportSelection() {
        boolean active = selectionTracker.hasSelection();
        // With nothing selected, the user gets a notice through setAddress and no background
        // thread is started.
        if (!active) {
            viewModel.setAddress(getString(R.string.no_files_selected));
            return;
        }
        try {
            long[] ids = toLongArray(selectionTracker.getSelection());
            // The ids are copied before clearing, since clearing empties the selection, and the
            // selection observer then finishes the action mode.
            selectionTracker.clearSelection();
            // removeFiles runs on a new thread so the work stays off the main thread.
            new Thread(() -> exportFileIds(ids)).start();

        } catch (Throwable e) {
            Logger.error(TAG, e);
        }
    }

    private void exportFileIds(long[] ids) {
        viewModel.removeFiles(ids);
    }

    private void importClipData(@NonNull ClipData clipData) {
        viewModel.uploadClipData(clipData);
    }

    private void importUri(@NonNull Uri uri) {
        viewModel.uploadFile(uri);
    }

    private void onFilePickerResult(ActivityResult result) {
        // A cancelled or failed pick is ignored. Multiple picks arrive as clip data, so that is
        // checked first, and a single pick comes back through getData. Null result data makes
        // requireNonNull throw, which is caught and logged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            try {
                Objects.requireNonNull(data);
                if (data.getClipData() != null) {
                    final ClipData clipData = data.getClipData();
                    Objects.requireNonNull(clipData);
                    new Thread(() -> importClipData(clipData)).start();
                } else if (data.getData() != null) {
                    final Uri uri = data.getData();
                    Objects.requireNonNull(uri);
                    new Thread(() -> importUri(uri)).start();
                }
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
        }
    }


    private void reserveHops() {
        viewModel.reserveHops();
    }

    /**
     * The finally block clears the spinner right after the thread starts, not when reserveHops
     * finishes, so the refresh indicator only flashes.
     */
    private void onSwipeRefresh(@NonNull SwipeRefreshLayout swipeRefresh) {
        try {
            swipeRefresh.setRefreshing(true);
            new Thread(this::reserveHops).start();

        } catch (Throwable e) {
            Logger.error(TAG, e);
        } finally {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void updateList(@NonNull RecyclerView recyclerView, List files) {
        if (files != null) {
            try {
                // The list scrolls only when it grew. Going from 5 to 6 items scrolls to position
                // 0, which the reversed layout draws at the bottom; going from 6 to 6 or from 6 to
                // 4 keeps the current scroll.
                boolean scrollToTop = adapter.getItemCount() < files.size();
                adapter.setFiles(files);
                if (scrollToTop) {
                    try {
                        recyclerView.scrollToPosition(0);
                    } catch (Throwable e) {
                        Logger.error(TAG, e);
                    }
                }
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
        }
    }

    private boolean onMenuItemClicked(@NonNull MenuItem item) {
        // Every bottom-menu selection is debounced, and a repeated tap still counts as handled.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return true;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        int id = item.getItemId();

        if (id == (R.id.menu_settings)) {
            showOptionsDialog();
            return true;
        }
        if (id == (R.id.menu_selected)) {
            // The menu_selected item opens the relays dialog and the menu_files item opens the
            // connections dialog; their badges are set from the relay and connection lists
            // respectively.
            RelaysDialog.newInstance().show(getChildFragmentManager(), RelaysDialog.TAG);
            return true;
        }
        if (id == (R.id.menu_files)) {
            ConnectionsDialog.newInstance().show(getChildFragmentManager(), ConnectionsDialog.TAG);
            return true;
        }

        return false;
    }

    private void onFabClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        openFilePicker();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        bottomNavigationView.refreshDrawableState();

        // The badge's default background colour is read once here so that updateSelectedTint can
        // restore it when the busy state clears.
        BadgeDrawable menuSelected = bottomNavigationView.getOrCreateBadge(R.id.menu_selected);
        int gray = menuSelected.getBackgroundColor();

        bottomNavigationView.setOnItemSelectedListener(this::onMenuItemClicked);

        fab = view.findViewById(R.id.fab_open_file);
        fab.setOnClickListener(this::onFabClick);

        viewModel = new ViewModelProvider(requireActivity()).get(TransferViewModel.class);

        // Every observer is bound to the view lifecycle, so updates stop when the view is
        // destroyed and resume with the latest value on re-creation.
        viewModel.getRelays().observe(getViewLifecycleOwner(), (newValue) ->
                updateSelectedBadge(bottomNavigationView, (List) newValue));

        viewModel.getBusy().observe(getViewLifecycleOwner(), (newValue) ->
                updateSelectedTint(bottomNavigationView, gray, newValue));

        viewModel.getConnections().observe(getViewLifecycleOwner(), (newValue) ->
                updateFilesBadge(bottomNavigationView, (List) newValue));

        viewModel.getEnabled().observe(getViewLifecycleOwner(), (newValue) ->
                onFabVisibilityChanged(newValue));


        TextView currentPath = view.findViewById(R.id.current_path);
        Objects.requireNonNull(currentPath);
        viewModel.getMode().observe(getViewLifecycleOwner(), (mode) ->
                updateCurrentPath(currentPath, mode));


        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.pull_to_refresh);
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh(swipeRefresh));


        RecyclerView recyclerView = view.findViewById(R.id.files_list);
        LinearLayoutManager llm = new LinearLayoutManager(requireContext());
        // With reverse layout and stack-from-end together, position 0 sits at the bottom edge and
        // the list fills upward from there.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);


        adapter = new FilesAdapter(requireContext());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // Scrolling with positive dy turns enabled off, which hides the floating
                    // button. Negative dy turns it back on only when nothing is selected, so the
                    // button stays hidden while the action mode is open.
                    boolean isSelected = selectionTracker.hasSelection();
                    if (dy > 0) {
                        viewModel.setEnabled(false);
                    } else if (dy < 0) {
                        if (!isSelected) {
                            viewModel.setEnabled(true);
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, e);
                }
            }
        });


        // Long-key storage matches the Selection<Long> that toLongArray reads, and the key
        // provider and details lookup map list rows to those ids.
        selectionTracker = new SelectionTracker.Builder(TAG, recyclerView,
                new FileItemKeyProvider(adapter),
                new FileItemDetailsLookup(recyclerView),
                StorageStrategy.createLongStorage()).build();
        selectionTracker.addObserver(new SelectionTracker.SelectionObserver() {
            @Override
            public void onSelectionChanged() {
                // The first selected item starts an action mode, and emptying the selection
                // finishes it; onDestroyActionMode then resets actionMode to null. While the mode
                // is open its title is the selected count, for example "3".
                boolean isSelected = selectionTracker.hasSelection();
                if (!isSelected) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                } else {
                    if (actionMode == null) {
                        actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(createActionModeCallback());
                    }
                }
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectionTracker.getSelection().size()));
                }
                super.onSelectionChanged();
            }

            @Override
            public void onSelectionRestored() {
                // The same logic runs after a saved selection is restored, so a selection that
                // survives re-creation reopens the action mode with its count.
                boolean isSelected = selectionTracker.hasSelection();
                if (!isSelected) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                } else {
                    if (actionMode == null) {
                        actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(createActionModeCallback());
                    }
                }
                if (actionMode != null) {
                    actionMode.setTitle(String.valueOf(selectionTracker.getSelection().size()));
                }
                super.onSelectionRestored();
            }
        });
        adapter.setSelectionTracker(selectionTracker);


        viewModel.getFiles().observe(getViewLifecycleOwner(), (files) ->
                updateList(recyclerView, (List) files));

        // The selection is restored only after the tracker, its observer and the adapter link
        // exist, so the restore callback above can start the action mode.
        if (savedInstanceState != null) {
            selectionTracker.onRestoreInstanceState(savedInstanceState);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tracker is null until onViewCreated has run, so the state is saved only once the
        // view was set up.
        if (selectionTracker != null) {
            selectionTracker.onSaveInstanceState(outState);
        }
    }

    public void finishActionMode() {
        try {
            // Touches the action mode only while the fragment is still attached; finishing it also
            // runs onDestroyActionMode, and the explicit null guards against a second finish.
            if (isAdded()) {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
        }
    }

    private static void updateSelectedBadge(@NonNull BottomNavigationView bottomNavigationView, List relays) {
        // A null list leaves the badge unchanged; otherwise the badge shows the list size, and an
        // empty list shows 0.
        if (relays != null) {
            try {
                int size = relays.size();
                BadgeDrawable menuSelected = bottomNavigationView.getOrCreateBadge(R.id.menu_selected);
                menuSelected.setNumber(size);
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
        }
    }

    private void updateSelectedTint(
            @NonNull BottomNavigationView bottomNavigationView, int gray, Boolean result) {
        if (result != null) {
            try {
                BadgeDrawable menuSelected = bottomNavigationView.getOrCreateBadge(R.id.menu_selected);
                // A busy state of true colours the relays badge with the theme accent, and false
                // restores the grey captured when the view was created; a null value changes
                // nothing.
                if (result) {
                    int busy = getResources().getColor(R.color.colorAccent,
                            requireActivity().getTheme());
                    menuSelected.setBackgroundColor(busy);
                } else {
                    menuSelected.setBackgroundColor(gray);
                }
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
        }
    }

    private static void updateFilesBadge(@NonNull BottomNavigationView bottomNavigationView, List connections) {
        // The connection count is shown on the menu_files badge; a null list leaves it unchanged.
        if (connections != null) {
            try {
                int size = connections.size();
                BadgeDrawable menuPeers = bottomNavigationView.getOrCreateBadge(R.id.menu_files);
                menuPeers.setNumber(size);
            } catch (Throwable e) {
                Logger.error(TAG, e);
            }
        }
    }

    private void onFabVisibilityChanged(Boolean result) {
        // A null value is ignored so that an unset enabled flag does not toggle the button.
        if (result != null) {
            try {
                setFabVisible(result);
            } catch (Throwable throwable) {
                Logger.error(TAG, throwable);
            }
        }
    }

    private void updateCurrentPath(@NonNull TextView currentPath, TransferViewModel.Mode mode) {
        // The label text comes from the view model for the given mode, and a null mode leaves the
        // previous text in place.
        if (mode != null) {
            try {
                currentPath.setText(viewModel.getModeLabel(mode));
            } catch (Throwable throwable) {
                Logger.error(TAG, throwable);
            }
        }
    }

    private void setFabVisible(boolean visible) {
        if (visible) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    private void showOptionsDialog() {
        try {
            // The options dialog is given the view model's current export URI when it is created.
            OptionsDialog.newInstance(viewModel.getExportUri()).show(getChildFragmentManager(), OptionsDialog.TAG);
        } catch (Throwable e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ending the action mode on detach keeps it from outliving the fragment that owns its
        // callbacks.
        finishActionMode();
    }
}
