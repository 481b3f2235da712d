/*
 * upload queues a one-time request that carries the content URI as text and the record's idx.
 * doWork reads the record back by idx, streams the URI's content through FileStore and records the
 * resulting cid. When anything throws, doWork returns failure, which WorkManager does not retry.
 */
package threads.odin.work;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.util.Objects;

import files.FileDao;
import files.FileRecord;
import files.FilesFactory;
import node.IpfsNodeManager;
import p2p.core.FileStore;
import p2p.core.SecureLink;
import util.Logger;

/**
 * Stores the content of one picked file in the block store, sets the record's cid and publishes
 * the listing again. A record whose content cannot be stored is removed, as the listing needs a cid
 * for every record; the listing is published on both paths.
 */
public class UploadFileWorker extends Worker {
    private static final String TAG = UploadFileWorker.class.getSimpleName();
    private static final String URI = "uri";
    private static final String IDX = "idx";

    public UploadFileWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void upload(@NonNull Context context, @NonNull Uri uri, long idx) {
        Data data = new Data.Builder().putString(URI, uri.toString()).putLong(IDX, idx).build();
        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(UploadFileWorker.class).setInputData(data).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // An absent idx reads as 0, which AUTOINCREMENT never assigns, so getFile returns null and
        // the work fails.
        long idx = getInputData().getLong(IDX, 0);
        FileDao fileDao = FilesFactory.from(context).getFiles().fileDao();
        Result result = Result.success();
        try {
            // Throws if the record is gone, for instance deleted before this work ran, which sends
            // control to the failure path.
            FileRecord file = Objects.requireNonNull(fileDao.getFile(idx));
            try (InputStream in = context.getContentResolver().openInputStream(
                    Uri.parse(getInputData().getString(URI)))) {
                // The record's mime type and size go along with the stream; the cid of the
                // returned link is what setCid stores.
                SecureLink link = new FileStore(context.getFilesDir())
                        .addStream(file.mimeType(), in, null, file.size());
                fileDao.setCid(idx, link.getCid());
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
            fileDao.delete(idx);
            result = Result.failure();
        }
        // Publishing runs on success and failure alike; its own errors are only logged and do not
        // change the result.
        try {
            IpfsNodeManager.getInstance(context).publishFiles(context);
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
        }
        return result;
    }
}
