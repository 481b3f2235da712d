/*
 * Batch import: upload queues the path of a text file of URIs. doWork creates a FileRecord without
 * a cid for each line, then queues one UploadFileWorker with the new idx to store that line's
 * content.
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

import java.io.File;
import java.nio.file.Files;

import files.FileDao;
import files.FileRecord;
import files.FilesFactory;
import node.IpfsNodeManager;
import util.Logger;

/**
 * Imports every URI listed (one a line) in a file, each as TransferViewModel.uploadFile does.
 */
public class UploadFilesWorker extends Worker {
    private static final String TAG = UploadFilesWorker.class.getSimpleName();
    private static final String FILE = "file";

    public UploadFilesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void upload(@NonNull Context context, @NonNull File file) {
        Data data = new Data.Builder().putString(FILE, file.getAbsolutePath()).build();
        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(UploadFilesWorker.class).setInputData(data).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            FileDao fileDao = FilesFactory.from(context).getFiles().fileDao();
            // Files.readAllLines decodes the file as UTF-8; an unreadable file ends the work as
            // failed before any record is made.
            for (String line : Files.readAllLines(new File(getInputData().getString(FILE)).toPath())) {
                // Each line has its own catch, so one bad URI is logged and skipped while later
                // lines still import.
                try {
                    Uri uri = Uri.parse(line);
                    String name = IpfsNodeManager.getDisplayName(context, uri);
                    String mimeType = IpfsNodeManager.getMimeType(context, uri);
                    // Names are read again for each line, so a record inserted for an earlier line
                    // counts when uniqueName picks the next name; the cid stays null until
                    // UploadFileWorker sets it.
                    FileRecord file = FilesFactory.create(IpfsNodeManager.uniqueName(fileDao.names(), name),
                            IpfsNodeManager.orDefaultMimeType(mimeType, name), null,
                            IpfsNodeManager.getFileSize(context, uri));
                    // insert returns the new idx, which UploadFileWorker uses to look up the
                    // record.
                    UploadFileWorker.upload(context, uri, fileDao.insert(file));
                } catch (Throwable throwable) {
                    Logger.error(TAG, throwable);
                }
            }
            return Result.success();
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
            return Result.failure();
        }
    }
}
