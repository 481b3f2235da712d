/*
 * Backs a transfer screen by publishing its state (mode, peer id, address, selection text, error,
 * enabled and busy flags) as LiveData, each setter using postValue so any thread may call it. File
 * actions write through the file DAO, then hand work to the node manager or to upload workers, and
 * most failures are only logged. The timer started in the constructor drives reserveHops, whose
 * lock skips overlapping runs. The mode is derived separately by refreshMode from whether any
 * reservations exist.
 */
package app.transfer;

import util.Logger;

import node.IpfsNodeManager;

import android.app.Application;
import android.content.ClipData;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import files.FileRecord;
import files.FilesFactory;
import conns.ConnsFactory;
import relays.RelaysFactory;

import threads.odin.R;
import threads.odin.data.conns.Conns;
import threads.odin.data.files.Files;
import threads.odin.data.relays.Relays;
import threads.odin.work.UploadFileWorker;
import threads.odin.work.UploadFilesWorker;

import host.Reservation;

import p2p.core.Address;

/**
 * Holds the transfer screen's state as LiveData. The constructor starts a repeating timer, so hop
 * reservation keeps running after creation without any call from the UI, until the view model is
 * cleared.
 */
public class TransferViewModel extends AndroidViewModel {
    private static final String tag = TransferViewModel.class.getSimpleName();
    /**
     * Starts as UNKNOWN and only changes when refreshMode or setMode posts LOCAL or RELAYS.
     */
    private final MutableLiveData<Mode> mode = new MutableLiveData<>(Mode.UNKNOWN);
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>(null);
    private final MutableLiveData<String> peerId = new MutableLiveData<>(null);
    private final MutableLiveData<String> address = new MutableLiveData<>(null);
    private final MutableLiveData<String> selectionText = new MutableLiveData<>(null);
    private final Files files;
    private final Conns conns;
    private final Relays relays;
    private final MutableLiveData<Boolean> enabled = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    /**
     * Used with tryLock in reserveHops, so a timer tick or manual call arriving while a
     * reservation run is in progress returns at once instead of waiting.
     */
    private final Lock lock = new ReentrantLock();
    private final Timer timer;

    public TransferViewModel(Application application)
            throws NoSuchMethodException, InvocationTargetException {
        super(application);

        // The three DAO holders are resolved once here and shared by every file, connection and
        // relay method below.
        files = FilesFactory.from(application).getFiles();
        conns = ConnsFactory.from(application).getConns();
        relays = RelaysFactory.from(application).getRelays();

        timer = new Timer();

        // reserve hops after 5 seconds, then every 30 minutes
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reserveHops();
            }
        }, 5000, 1800000);

        // Posted rather than set, so observers receive the peer id only after the main thread
        // processes it.
        setPeerId(IpfsNodeManager.getPeerId(getApplication()));

    }

    @Override
    protected void onCleared() {
        // Timer.cancel drops pending runs but does not interrupt a reserveHops call that is
        // already executing.
        timer.cancel();
        super.onCleared();
    }

    /**
     * Clears the file table, the node cache and the stored files, then republishes, in that order.
     * A failure at any step skips the remaining ones, but the elapsed time is still logged.
     */
    public void start() {
        long start = System.currentTimeMillis();
        try {

            Logger.info(tag, " start ...");

            files.fileDao().clear();
            IpfsNodeManager.clearCache(getApplication());
            IpfsNodeManager.clearFiles(getApplication());
            IpfsNodeManager.getInstance(getApplication()).publishFiles(getApplication());

        } catch (Throwable e) {
            Logger.error(tag, e);
        } finally {
            Logger.info(tag, " finish onStart [" + (System.currentTimeMillis() - start) + "]...");
        }

    }

    /**
     * Deletes one row per id. If a delete throws, the loop stops and earlier deletions stay.
     * Unlike deleteFiles, it does not republish afterwards.
     */
    public void deleteFile(long... idxs) {
        try {
            for (long idx : idxs) {
                files.fileDao().delete(idx);
            }
        } catch (Throwable throwable) {
            Logger.error(tag, throwable);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled.postValue(enabled);
    }

    public MutableLiveData<String> getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        getPeerId().postValue(peerId);
    }

    public MutableLiveData<String> getAddress() {
        return address;
    }

    public void setAddress(String address) {
        getAddress().postValue(address);
    }

    public MutableLiveData<String> getSelectionText() {
        return selectionText;
    }

    public void setSelectionText(String text) {
        getSelectionText().postValue(text);
    }

    /**
     * Deletes all ids in one DAO call, then republishes the file list. If the delete throws,
     * publishing is skipped.
     */
    public void deleteFiles(long... idxs) {
        try {
            files.fileDao().delete(idxs);
            IpfsNodeManager.getInstance(getApplication()).publishFiles(getApplication());
        } catch (Throwable throwable) {
            Logger.error(tag, throwable);
        }
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMsg) {
        getErrorMessage().postValue(errorMsg);
    }

    /**
     * Reflects reservations only at the moment of the call. A later reserveHops run does not
     * update the mode by itself.
     */
    public void refreshMode() {

        boolean relayConnected = Reservation.hasReservations();

        if (!relayConnected) {
            setMode(Mode.LOCAL);
        } else {
            setMode(Mode.RELAYS);
        }
    }


    public MutableLiveData<Boolean> getEnabled() {
        return enabled;
    }

    public void setMode(Mode mode) {
        getMode().postValue(mode);
    }

    public Uri getExportUri()
            throws IOException, NoSuchMethodException, InvocationTargetException,
            GeneralSecurityException {
        return IpfsNodeManager.getInstance(getApplication()).getPeerUri();
    }

    public void reserveHops() {

        // When another run holds the lock, this call does nothing, not even toggling busy.
        if (lock.tryLock()) {
            long start = System.currentTimeMillis();
            try {


                Reservation reservation = IpfsNodeManager.getInstance(getApplication()).getNode();
                // Busy is set only after the node is obtained. Whatever happens afterwards, the
                // finally block posts false again.
                setBusy(true);

                Logger.debug(tag, "HopReserve Start ...");

                // A null node is turned into an exception here, so it ends in the catch block and
                // is logged.
                Objects.requireNonNull(reservation);

                reservation.reserveHops(100, 180);

                // Logs every address produced by the reservations for diagnostics. Nothing is
                // stored or posted from this loop.
                for (Address address : reservation.reservationAddresses()) {
                    Logger.debug(tag, "Dialable Address " + address.toString());
                }

            } catch (Throwable e) {
                Logger.error(tag, e);
            } finally {
                Logger.debug(tag, "HopReserve  Finish  onStart [" + (System.currentTimeMillis() - start) + "]...");
                setBusy(false);
                // Unlocking stays inside the tryLock branch, so the lock is only released by the
                // run that acquired it.
                lock.unlock();
            }
        }

    }

    /**
     * These getters return the DAOs' LiveData directly, so observers follow database changes
     * without any refresh call.
     */
    public LiveData getConnections() {
        return conns.connDao().getConns();
    }

    public LiveData getFiles() {
        return files.fileDao().getLiveFiles();
    }

    public LiveData getRelays() {
        return relays.relayDao().getRelays();
    }

    /**
     * A null clip is logged by the outer catch. An empty clip writes nothing and starts no upload.
     */
    public void uploadClipData(ClipData clipData) {
        try {
            Objects.requireNonNull(clipData);

            int items = clipData.getItemCount();
            if (items > 0) {

                File entities = IpfsNodeManager.createTempDataFile(getApplication());

                // Each item's URI goes on its own line of a temp file, which is then passed to the
                // batch worker. If writing fails, the error is logged and the worker still
                // receives the file with whatever was written.
                try (PrintStream out = new PrintStream(entities)) {

                    for (int i = 0; i < items; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        out.println(item.getUri().toString());
                    }
                } catch (Throwable e) {
                    Logger.error(tag, e);
                }
                UploadFilesWorker.upload(getApplication(), entities);
            }
        } catch (Throwable throwable) {
            Logger.error(tag, throwable);
        }
    }

    /**
     * The record is inserted first, so its generated index can be passed to the worker. The name
     * is made unique against existing names, and the MIME type falls back through
     * orDefaultMimeType. Any failure posts the files_not_found message instead of logging.
     */
    public void uploadFile(final Uri uri) {

        try {
            List<String> names = files.fileDao().names();


            String name = IpfsNodeManager.getDisplayName(getApplication(), uri);
            String mimeType = IpfsNodeManager.getMimeType(getApplication(), uri);
            FileRecord fileInfo = FilesFactory.create(IpfsNodeManager.uniqueName(names, name),
                    IpfsNodeManager.orDefaultMimeType(mimeType, name), null, IpfsNodeManager.getFileSize(getApplication(), uri));
            long idx = files.fileDao().insert(fileInfo);

            UploadFileWorker.upload(getApplication(), uri, idx);

        } catch (Throwable throwable) {
            setErrorMessage(getApplication().getString(R.string.files_not_found));
        }

    }

    /**
     * A null mode throws from the switch. The default branch is reached only by a constant that
     * has no case above.
     */
    public String getModeLabel(Mode mode) {
        switch (mode) {
            case LOCAL:
                return getApplication().getString(R.string.local);
            case RELAYS:
                return getApplication().getString(R.string.relay);
            case UNKNOWN:
                return getApplication().getString(R.string.unknown);
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    public MutableLiveData<Mode> getMode() {
        return mode;
    }

    /**
     * Deletes like deleteFile, then posts the ids as selection text. For example, ids 3 and 7 give
     * "[3, 7]". If a delete throws, no text is posted.
     */
    public void removeFiles(long... idxs) {


        try {

            for (long idx : idxs) {
                files.fileDao().delete(idx);
            }
            setSelectionText(Arrays.toString(idxs));
        } catch (Throwable throwable) {
            Logger.error(tag, throwable);
        }
    }

    public MutableLiveData<Boolean> getBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy.postValue(busy);
    }

    /**
     * UNKNOWN is the initial value before refreshMode runs. LOCAL means no reservations exist, and
     * RELAYS means at least one does.
     */
    public enum Mode {
        UNKNOWN, LOCAL, RELAYS
    }
}
