/*
 * Robolectric tests that drive MainActivity the way a user would and check the effects on the file
 * table, the node's block store, toasts, badges and dialogs. Before each test, setUp clears
 * singletons by reflection so that every test starts like a new process. It then installs a
 * synchronous WorkManager, registers the Picked provider and builds the activity. Background work
 * finishes on other threads, so the checks poll with await, which advances the main looper between
 * short sleeps. A test must not overlap the view model's one-off reservation timer, so tearDown
 * waits until that timer has run.
 */
package threads.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import config.ConfigFactory;
import conns.ConnsFactory;
import core.Multiaddrs;
import dialogs.ConnectionsDialog;
import dialogs.OptionsDialog;
import dialogs.RelaysDialog;
import files.FileRecord;
import files.FilesFactory;
import host.Reservation;
import node.IpfsNodeManager;
import p2p.core.Address;
import p2p.core.BlockStore;
import p2p.core.Cid;
import p2p.core.FileStore;
import p2p.core.Listener;
import p2p.core.Protocol;
import p2p.core.SecureLink;
import quic.QuicConnector;
import relay.StubRelay;
import relays.RelaysFactory;
import threads.odin.ui.FilesFragment;

/**
 * The app's jobs, each run from MainActivity: picked files come from a test content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Authority under which setUp registers Picked; uri() builds every picked document's address
     * from it.
     */
    private static final String AUTHORITY = "threads.odin.test";
    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Wall-clock time just after the activity was set up; afterTimerRun measures the 6 s wait from
     * here.
     */
    private long created;

    /**
     * Names and sizes of picked documents (their content is served through the content resolver);
     * a path starting with "/unreadable" fails like a document the app may not read.
     */
    public static class Picked extends ContentProvider {
        /**
         * Maps a URI path such as "/a/notes.txt" to its bytes. It is static, so uri() must
         * register a path before query can report that path's size.
         */
        static final Map<String, byte[]> CONTENT = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Reports a single row: the last path segment as the display name and the byte count
            // as the size. For example, "/a/notes.txt" holding "first" gives "notes.txt" and 5.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), CONTENT.get(uri.getPath()).length});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // This SecurityException is the only way a pick fails here. The tests expect the
            // files_not_found toast and no stored record when it is thrown.
            if (uri.getPath().startsWith("/unreadable")) {
                throw new SecurityException("no access");
            }
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Opens private and static members, which setUp and stopNode use to reset singletons.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Closes the running node and forgets it, as a new process would.
     */
    private static void stopNode() throws Exception {
        Field node = field(IpfsNodeManager.class, "instance");
        IpfsNodeManager running = (IpfsNodeManager) node.get(null);
        if (running != null) {
            // Closes the running node's dispatcher before the reference is dropped, so the old
            // node does not keep working beside the next one.
            running.getNode().getDispatcher().close();
        }
        node.set(null, null);
    }

    /**
     * A new node, as in a new process.
     */
    private void restartNode() throws Exception {
        stopNode();
        // Builds the replacement node on a separate thread and joins it, so the new instance
        // exists when restartNode returns.
        Thread thread = new Thread(() -> {
            try {
                IpfsNodeManager.getInstance(context);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        thread.join();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // each test starts as a new process: the view model factory (it keeps the first Application),
        // empty in-memory connections and relays (start() empties the files table), no reservations,
        // no node: MainActivity starts it
        field(ViewModelProvider.AndroidViewModelFactory.class, "sInstance").set(null, null);
        field(ConnsFactory.class, "instance").set(null, null);
        field(RelaysFactory.class, "instance").set(null, null);
        ((Map<?, ?>) field(Reservation.class, "reservations").get(null)).clear();
        stopNode();
        // Synchronous executors run enqueued work on the thread that enqueues it, so the work
        // needs no extra waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
        // The provider must be registered before the activity is built, because picks resolve
        // through it.
        Robolectric.setupContentProvider(Picked.class, AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        created = System.currentTimeMillis();
        // start() empties the files table and publishes the listing: let it finish
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("start")) {
                thread.join();
            }
        }
        // Runs the main-thread posts that the start thread queued before it ended.
        idle(100);
    }

    /**
     * The view model's timer reserves hops once, 5 s after the view model is made: wait for that
     * run, so that it overlaps neither a pull to refresh nor the next test.
     */
    private void afterTimerRun() throws InterruptedException {
        // For example, if the test ends 2 s after setUp, this sleeps 4 s; if 6 s have already
        // passed, the max clamps the sleep to 0. The 6 s is the 5 s delay plus a margin of 1 s.
        Thread.sleep(Math.max(0, created + 6000 - System.currentTimeMillis()));
    }

    @After
    public void tearDown() throws InterruptedException {
        afterTimerRun();
        // Closes the test WorkManager's database, which the next setUp initializes again.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 5000 steps of at least 2 ms of real sleep each allow about 10 s before the final
        // assertion fails the test.
        await(condition, 5000);
    }

    private static void await(BooleanSupplier condition, int steps) throws InterruptedException {
        // short steps: LiveData posted from other threads keeps only the last value of each step
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            idle(5);
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The node's block store, whose head is the published listing.
     */
    private BlockStore published() throws Exception {
        // Reads the private repo field of the current manager instance, so after restartNode it is
        // the new node's store.
        return (BlockStore) field(IpfsNodeManager.class, "repo").get(IpfsNodeManager.getInstance(context));
    }

    private FilesFragment fragment() {
        // Assumes the first fragment in the activity is the files screen.
        return (FilesFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.current_path)).getText().toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.files_list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // Covers only rows that are laid out as children of the RecyclerView, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private Uri uri(String path, String content) {
        Uri uri = Uri.parse("content://" + AUTHORITY + path);
        // The map entry lets query report the size, and the shadow resolver supplier serves the
        // content. The supplier opens a new stream each time, so the content can be read more than
        // once.
        Picked.CONTENT.put(path, content.getBytes());
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(content.getBytes()));
        return uri;
    }

    /**
     * The cid the block store gives this content.
     */
    private static Cid cid(String content) throws Exception {
        // Computes the expected cid in a separate store, relying on equal content giving an equal
        // cid.
        return new FileStore().addStream("text/plain", new ByteArrayInputStream(content.getBytes()), null, 0).getCid();
    }

    private void pick(Intent data) {
        idle(600);
        activity.findViewById(R.id.fab_open_file).performClick();
        // Checks that the button asked for ACTION_OPEN_DOCUMENT, then answers that request with
        // data as the picker's result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private List<FileRecord> stored(int count) throws InterruptedException {
        await(() -> {
            List<FileRecord> files = FilesFactory.from(context).list();
            // An import counts as done only when the table holds count records, each record has a
            // cid and the list shows count rows, so a record still being imported does not pass.
            return files.size() == count && files.stream().allMatch(f -> f.getCid() != null)
                    && list().getChildCount() == count;
        });
        return FilesFactory.from(context).list();
    }

    private void touch(View row, boolean longPress) {
        RecyclerView list = list();
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The down and up events share one down time and one point at the row's centre, so the
        // list treats them as a single gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holding past the long-press timeout plus 100 ms makes the gesture a long press
            // instead of a tap.
            idle(ViewConfiguration.getLongPressTimeout() + 100);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    private static TextView findText(View view, String text) {
        // Depth-first search for the first TextView whose text matches; contentEquals compares any
        // CharSequence, such as styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void actionItem(String title) {
        idle(600);
        // Finds the action item by its visible title anywhere in the window and clicks it.
        findText(activity.getWindow().getDecorView(), title).performClick();
    }

    private DialogFragment openDialog(int menuItem, String tag) {
        idle(600);
        activity.findViewById(menuItem).performClick();
        idle(100);
        // Dialogs are shown through the files fragment's child fragment manager under their tags.
        DialogFragment dialog = (DialogFragment) fragment().getChildFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    @Test
    public void startShowsTheScreenInLocalMode() throws Exception {
        assertNotNull(list());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_open_file).getVisibility());
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(3, navigation.getMenu().size());
        // "local" is the label while no relay is reserved; the relay test below expects "relay"
        // once one is.
        assertEquals("local", label());
        assertNotNull(published().getHead());
        // The action bar subtitle must be the running node's peer id.
        assertEquals(IpfsNodeManager.getInstance(context).getNode().getIdentity().toPeerId(),
                activity.getSupportActionBar().getSubtitle());
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" followed by a number by default.
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void closingTheScreenEndsTheReservationTimer() throws Exception {
        Set<Thread> timers = timers();
        controller.pause().stop().destroy();
        // Destroying the activity must end at least one timer thread that was running before.
        await(() -> timers().size() < timers.size());
    }

    @Test
    public void addOneFileStoresItAndGivesTheSameNameAnIndex() throws Exception {
        pick(new Intent().setData(uri("/a/notes.txt", "first")));
        FileRecord first = stored(1).get(0);
        assertEquals("notes.txt", first.getName());
        assertEquals(cid("first"), first.getCid());
        assertNotNull(new FileStore(context.getFilesDir()).load(first.getCid()));
        // Expected listing: a link titled with the app title holding only the new file's link,
        // with its 5 bytes and name.
        Cid listing = new FileStore().createLink(IpfsNodeManager.getTitle(context),
                List.of(new SecureLink(first.getCid(), 5, "notes.txt"))).getCid();
        BlockStore published = published();
        await(() -> listing.equals(published.getHead()));

        pick(new Intent().setData(uri("/b/notes.txt", "second")));
        FileRecord second = stored(2).get(0);
        // The same name from another folder gets " (1)" before the extension. The newest record
        // comes first in both the table and the list.
        assertEquals("notes (1).txt", second.getName());
        assertNotEquals(first.getCid(), second.getCid());
        assertEquals(List.of("notes (1).txt", "notes.txt"), names());
    }

    @Test
    public void addSeveralFilesImportsEveryReadableClipItem() throws Exception {
        // The first clip item is unreadable, so only the other two may be stored, and the import
        // must not stop at the failure.
        ClipData clip = ClipData.newRawUri("files", uri("/unreadable.txt", "x"));
        clip.addItem(new ClipData.Item(uri("/one.txt", "1")));
        clip.addItem(new ClipData.Item(uri("/two.txt", "2")));
        Intent data = new Intent();
        data.setClipData(clip);
        pick(data);
        stored(2);
        assertTrue(names().containsAll(List.of("one.txt", "two.txt")));
    }

    @Test
    public void unreadableFileAndMissingPickerAreReported() throws Exception {
        pick(new Intent().setData(uri("/unreadable.txt", "x")));
        await(() -> context.getString(R.string.files_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FilesFactory.from(context).list().isEmpty());

        // From here, starting an activity that nothing resolves throws, so the button must show
        // no_app_found_to_open_action instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        idle(600);
        activity.findViewById(R.id.fab_open_file).performClick();
        idle(100);
        assertEquals(context.getString(R.string.no_app_found_to_open_action), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionOpensActionModeAndHidesAddButton() throws Exception {
        pick(new Intent().setData(uri("/a.txt", "a")));
        stored(1);
        pick(new Intent().setData(uri("/b.txt", "b")));
        stored(2);
        View fab = activity.findViewById(R.id.fab_open_file);

        // A plain tap with nothing selected must not start the action mode.
        touch(list().getChildAt(0), false);
        ActionBarContextView bar = activity.findViewById(androidx.appcompat.R.id.action_context_bar);
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        touch(list().getChildAt(0), true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("1", bar.getTitle().toString());
        touch(list().getChildAt(1), false);
        assertEquals("2", bar.getTitle().toString());
        assertNotEquals(View.VISIBLE, fab.getVisibility());

        // Tapping both selected rows clears the selection, which ends the action mode and shows
        // the add button again.
        touch(list().getChildAt(0), false);
        touch(list().getChildAt(1), false);
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void excludeAndExportRemoveTheSelectedFiles() throws Exception {
        pick(new Intent().setData(uri("/a.txt", "a")));
        stored(1);
        pick(new Intent().setData(uri("/b.txt", "b")));
        List<FileRecord> files = stored(2);

        touch(list().getChildAt(0), true);
        actionItem(context.getString(R.string.exclude));
        // Row 0 is the newest record (b.txt), so excluding it leaves files.subList(1, 2), which is
        // a.txt alone.
        await(() -> FilesFactory.from(context).list().equals(files.subList(1, 2)) && names().equals(List.of("a.txt")));

        touch(list().getChildAt(0), true);
        actionItem(context.getString(R.string.export));
        // The toast text is the bracketed idx of the exported record, as a one-element list
        // prints. Export also removes that record from the table.
        await(() -> ("[" + files.get(1).idx() + "]").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FilesFactory.from(context).list().isEmpty());

        Method export = FilesFragment.class.getDeclaredMethod("exportSelection");
        export.setAccessible(true);
        // Called directly with nothing selected, so the export must only show the
        // no_files_selected toast.
        export.invoke(fragment());
        idle(100);
        assertEquals(context.getString(R.string.no_files_selected), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A new node with this relay as its bootstrap, then a pull on the list.
     */
    private void pullWithRelay(Address relay) throws Exception {
        // Stores the relay's peer id, loopback host and port as the bootstrap; the restarted node
        // reads it.
        ConfigFactory.setBootstrap(context, relay.getPeerId().toPeerId(), "127.0.0.1", relay.getPort());
        restartNode();
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener")
                .get(activity.findViewById(R.id.pull_to_refresh))).onRefresh();
    }

    @Test
    public void badgesAndDialogsShowConnectedPeersAndReservedRelays() throws Exception {
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // a peer that connects to the node over pns counts until it closes
        Reservation node = IpfsNodeManager.getInstance(context).getNode();
        // A listener that ignores every event, used for all four callbacks of the peer.
        Listener none = address -> {
        };
        Reservation peer = Reservation.builder().addresses(new Multiaddrs()).repo(new FileStore()).onConnect(none)
                .onDisconnect(none).onRelay(none).onRelayRemoved(none).config(ConfigFactory.create(context)).port(0)
                .identity(Reservation.generateIdentity());
        // The peer uses its own store and identity and connects over QUIC with pns to the node's
        // loopback port.
        QuicConnector.connect(peer, Protocol.pns, node.getIdentity(), InetAddress.getLoopbackAddress(), node.getPort());
        await(() -> navigation.getBadge(R.id.menu_files).getNumber() == 1);
        ListView connections = ((AlertDialog) openDialog(R.id.menu_files, ConnectionsDialog.TAG).getDialog()).getListView();
        // The first entry of the connections dialog is the peer's address string.
        assertEquals(Address.of(peer.getIdentity(), new InetSocketAddress(InetAddress.getLoopbackAddress(),
                peer.getPort())).toString(), connections.getAdapter().getItem(0).toString());
        peer.getDispatcher().close();
        // about 3 s, well below the 10 s idle timeout: only the close can end the connection in time
        await(() -> navigation.getBadge(R.id.menu_files).getNumber() == 0, 1000);

        // pull to refresh: busy tint while the reservation runs, then the relays badge and dialog
        afterTimerRun();
        // The badge's idle colour, used later to detect that the reservation has ended.
        int gray = navigation.getOrCreateBadge(R.id.menu_selected).getBackgroundColor();
        int accent = context.getColor(R.color.colorAccent);
        // a relay that is down keeps the reservation busy until the connection times out
        StubRelay down = new StubRelay(0);
        // Closing the stub right away leaves an address on which no relay answers.
        down.close();
        pullWithRelay(down.getAddress());
        await(() -> navigation.getBadge(R.id.menu_selected).getBackgroundColor() == accent);
        // The badge turns the accent colour while the reservation is busy and returns to grey when
        // it fails. No relay is counted and the label stays "local".
        await(() -> navigation.getBadge(R.id.menu_selected).getBackgroundColor() == gray);
        assertEquals(0, navigation.getBadge(R.id.menu_selected).getNumber());
        assertEquals("local", label());

        StubRelay relay = new StubRelay(0);
        try {
            pullWithRelay(relay.getAddress());
            // A relay that answers gives one reserved relay, and the label changes to "relay".
            await(() -> navigation.getBadge(R.id.menu_selected).getNumber() == 1 && label().equals("relay"));
            ListView relays = ((AlertDialog) openDialog(R.id.menu_selected, RelaysDialog.TAG).getDialog()).getListView();
            assertEquals(relay.getAddress().toString(), relays.getAdapter().getItem(0).toString());
        } finally {
            // Closes the stub even if an assertion fails, so its port does not stay open.
            relay.close();
        }
    }

    @Test
    public void optionsDialogShowsPeerUri() throws Exception {
        TextView message = openDialog(R.id.menu_settings, OptionsDialog.TAG).getDialog().findViewById(android.R.id.message);
        assertEquals("pns://" + IpfsNodeManager.getInstance(context).getNode().getIdentity().toPeerId(),
                message.getText().toString());
    }
}
