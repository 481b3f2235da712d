/*
 * Keeps one peer-to-peer node for the app, along with its file-backed block store and the
 * published listing of shared files, and adds static helpers for content URIs, cache cleanup,
 * unique names, MIME types and saved settings. getInstance builds the single instance. Its
 * constructor loads or creates the identity stored as Base64 in shared preferences, builds the
 * node with bootstrap peers and connection and relay callbacks, and publishes the current file
 * list as the repo head. It then advertises the node on the local network. Calling publishFiles
 * again later rebuilds that head, and a lock makes such rebuilds run one at a time.
 */
package node;

import util.Logger;

import files.FileRecord;
import files.FilesFactory;

import config.ConfigFactory;

import conns.ConnsFactory;

import relays.RelaysFactory;

import naming.Names;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import p2p.core.Address;
import p2p.core.BlockStore;
import p2p.core.Cid;
import core.Defaults;
import p2p.core.FileStore;
import core.Multiaddrs;
import p2p.core.PlainLink;
import p2p.core.PrivateIdentity;
import p2p.core.PeerId;
import p2p.core.Scheme;
import p2p.core.SecureLink;
import host.Reservation;

public class IpfsNodeManager {

    private static final String TAG = IpfsNodeManager.class.getSimpleName();
    /**
     * Assigned once by getInstance; volatile so that a thread skipping the synchronized block
     * still sees the assigned reference.
     */
    private static volatile IpfsNodeManager instance;

    /**
     * The running node, built in the constructor and handed to NSD registration and to callers of
     * getNode.
     */
    private final Reservation node;

    /**
     * File-backed store rooted in the app's files directory; publishFiles writes the listing link
     * into it and moves its head.
     */
    private final BlockStore repo;

    /**
     * Held for all of publishFiles, so two concurrent publishes cannot interleave building a link
     * with setting the head.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * The link most recently created by a successful publishFiles; it is left unchanged when a
     * publish fails.
     */
    private final AtomicReference<PlainLink> latestResult = new AtomicReference<>();
    /**
     * Cached text form of the node identity, used to build the peer URI without asking the node
     * again.
     */
    private final String peerId;

    private final FilesFactory filesFactory;

    /**
     * Order matters: identity and repo must exist before the node is built, and filesFactory must be
     * assigned before publishFiles runs, which reads both it and repo.
     */
    private IpfsNodeManager(@NonNull Context context)
            throws IOException, NoSuchMethodException, InvocationTargetException, GeneralSecurityException {

        // These factories supply the config and the connect, disconnect and relay callbacks wired
        // into the node builder below.
        ConfigFactory cfg = ConfigFactory.create(context);
        ConnsFactory conns = ConnsFactory.from(context);
        RelaysFactory relays = RelaysFactory.from(context);


        // Reuses the saved key pair across restarts, so the peer id stays stable; a missing half
        // of the pair causes a new identity to be generated.
        PrivateIdentity identity = loadOrCreateKeyPair(context);
        this.repo = new FileStore(context.getFilesDir());
        // The node listens on port 5001 and starts with the peers from bootstrapPeers, which may
        // be empty if building the address failed.
        this.node = Reservation.builder()
                .addresses(bootstrapPeers())
                .repo(repo)
                .onConnect(conns::onConnect)
                .onDisconnect(conns::onDisconnect)
                .onRelay(relays::onRelay)
                .onRelayRemoved(relays::onRelayRemoved)
                .config(cfg).port(5001).identity(identity);
        this.filesFactory = FilesFactory.from(context);
        this.peerId = node.getIdentity().toPeerId();
        // Publishes at construction, so the repo head reflects the stored files as soon as the
        // instance exists.
        publishFiles(context);

        // A failure to advertise the node over NSD is only logged, so construction still succeeds
        // without local discovery.
        try {
            NsdServiceRegistrar registrar = NsdServiceRegistrar.create(context);
            registrar.register(node);
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
        }
    }

    @NonNull
    public static String formatSize(@NonNull FileRecord file) {
        long size = file.size();

        if (size < 1000) {
            return "" + size + " B";
        } else if (size < 1000 * 1000) {
            return "" + ((double) size / 1000) + " KB";
        } else {
            return "" + ((double) size / (1000 * 1000)) + " MB";
        }
    }

    @NonNull
    public static File cacheFile(@NonNull Context context, @NonNull String name) {
        File dir = context.getCacheDir();
        return new File(dir, name);
    }


    /**
     * Null passes through as null, which mirrors privateKeyFromBytes.
     */
    public static byte[] privateKeyToBytes(@Nullable Cid key) {
        if (key == null) {
            return null;
        }
        return Cid.toBytes(key);
    }

    @NonNull
    public static byte[] publicKeyToBytes(@NonNull PeerId key) {
        return key.getBytes();
    }

    @Nullable
    public static Cid privateKeyFromBytes(@Nullable byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Cid.fromBytes(bytes);
    }

    @NonNull
    public static PeerId publicKeyFromBytes(@NonNull byte[] bytes) {
        return PeerId.fromBytes(bytes);
    }

    @NonNull
    public static Multiaddrs bootstrapPeers() {
        Multiaddrs peers = new Multiaddrs();
        try {
            peers.add(Reservation.peerAddress("QmaCpDMGvV2BGHeYERUEnRQAwe3N8SzbUtfsmvsqQLuvuJ", "104.131.131.82", 4001));
        } catch (Throwable e) {
            Logger.error(TAG, e);
        }

        return peers;
    }

    @NonNull
    public static String orDefaultMimeType(@Nullable String mimeType, @NonNull String name) {
        // Empty, null and the unknown-MIME sentinel all count as having no MIME type, so the
        // fallback from getMimeType gives way to the type guessed from the name.
        if (Objects.equals(mimeType, "") || mimeType == null || mimeType.equals(Defaults.UNKNOWN.mimeType())) {
            return Names.mimeTypeFor(name);
        } else {
            return mimeType;
        }
    }

    public static void clearCache(@NonNull Context context) {
        // Passing false keeps the cache directory itself and removes only its contents.
        deleteRecursive(context.getCacheDir(), false);
    }

    public static void clearFiles(@NonNull Context context) {
        deleteRecursive(context.getFilesDir(), false);
    }

    @NonNull
    public static String singleLine(@NonNull String text) {
        // Only line feeds are replaced, so a carriage return in "a\r\nb" stays and the result is
        // "a\r b".
        return text.replace("\n", " ");
    }

    @NonNull
    public static File createTempDataFile(@NonNull Context context) throws IOException {
        // Creates a new empty file with a unique name of the form tmp…data; it lives in the cache,
        // so clearCache removes it.
        return File.createTempFile("tmp", ".data", context.getCacheDir());
    }

    /**
     * A directory is emptied depth-first, and each child is deleted with self set to true. The
     * self flag applies only to the top directory: a plain file passed in is deleted whatever the
     * flag says. Failed deletes are logged and skipped, and any exception is logged rather than
     * thrown.
     */
    public static void deleteRecursive(@NonNull File fileOrDirectory, boolean self) {
        try {
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        deleteRecursive(child, true);
                    }
                }
                if (self) {
                    Logger.info(TAG, "File delete " + fileOrDirectory.getName());
                    boolean result = fileOrDirectory.delete();
                    if (!result) {
                        Logger.info(TAG, "File " + fileOrDirectory.getName() + " not deleted");
                    }
                }
            } else {
                Logger.info(TAG, "File delete " + fileOrDirectory.getName());
                boolean result = fileOrDirectory.delete();
                if (!result) {
                    Logger.info(TAG, "File " + fileOrDirectory.getName() + " not deleted");
                }
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
        }
    }

    @NonNull
    private static String getFileExtension(@NonNull String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        int lastDotIndex = fileName.lastIndexOf('.');

        if (lastDotIndex == -1) {
            return "";
        } else {
            return fileName.substring(lastDotIndex + 1);
        }
    }

    @NonNull
    public static String getDisplayName(@NonNull Context context, @NonNull Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        String fileName = null;
        try {
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                // A null cursor throws here and is caught below, which sends the lookup on to the
                // path-segment fallback.
                Objects.requireNonNull(cursor);
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = cursor.getString(nameIndex);
            }
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }
        if (fileName == null) {
            fileName = "file_name_not_detected";
        }
        return fileName;
    }

    /**
     * Returns the provider's SIZE column when the query works, otherwise the descriptor's stat
     * size, and -1 when both attempts throw.
     */
    public static long getFileSize(@NonNull Context context, @NonNull Uri uri) {
        long size;
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            Objects.requireNonNull(cursor);
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            size = cursor.getLong(nameIndex);
        } catch (Throwable throwable) {
            Logger.error(TAG, throwable);
            // fall back to the stat size of the file descriptor
            try (ParcelFileDescriptor fd = contentResolver.openFileDescriptor(uri, "r")) {
                Objects.requireNonNull(fd);
                size = fd.getStatSize();
            } catch (Throwable e) {
                Logger.error(TAG, e);
                size = -1;
            }
        }
        return size;
    }

    /**
     * @noinspection DoubleCheckedLocking
     */
    public static IpfsNodeManager getInstance(@NonNull Context context) throws IOException, NoSuchMethodException,
            InvocationTargetException, GeneralSecurityException {

        // The context is used only on the very first call; later calls return the existing
        // instance and ignore their argument.
        if (IpfsNodeManager.instance == null) {
            synchronized (IpfsNodeManager.class) {
                if (IpfsNodeManager.instance == null) {
                    IpfsNodeManager.instance = new IpfsNodeManager(context);
                }
            }
        }
        return IpfsNodeManager.instance;
    }

    @NonNull
    private static String uniqueNameWithIndex(@NonNull List<String> list, @NonNull String name, int index) {

        String newName = name;
        if (index > 0) {
            try {
                String baseName = getBaseName(name);
                String extension = getFileExtension(name);
                if (extension.isEmpty()) {
                    newName = newName + " (" + index + ")";
                } else {
                    if (baseName.endsWith(" (" + index + ")")) {
                        baseName =
                                baseName.substring(0, baseName.length() - (" (" + index + ")").length()).concat(
                                        " (" + index + ")");
                        newName = baseName + "." + extension;
                    } else {
                        newName = baseName + " (" + index + ")" + "." + extension;
                    }
                }
            } catch (Throwable e) {
                Logger.error(TAG, e);
                // If splitting the name fails, the index is appended to the whole name, extension
                // included.
                newName = newName + " (" + index + ")";
            }
        }
        if (list.contains(newName)) {
            return uniqueNameWithIndex(list, name, index + 1);
        }
        return newName;
    }

    @NonNull
    private static String loadPrivateKey(@NonNull Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("IPFS_KEY", Context.MODE_PRIVATE);
        // Returns an empty string when no key has been stored, which loadOrCreateKeyPair treats as
        // a missing key.
        String key = sharedPref.getString("PRIVATE_KEY", "");
        Objects.requireNonNull(key);
        return key;
    }

    @NonNull
    private static String loadPublicKey(@NonNull Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("IPFS_KEY", Context.MODE_PRIVATE);
        String key = sharedPref.getString("PUBLIC_KEY", "");
        Objects.requireNonNull(key);
        return key;
    }

    @NonNull
    public static String getTitle(@NonNull Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LITE_KEY", Context.MODE_PRIVATE);
        // string resource of the default title
        String defaultTitle = context.getString(2131755072);
        String title = sharedPref.getString("TITLE_KEY", defaultTitle);
        Objects.requireNonNull(title);
        return title;
    }

    @NonNull
    public static String uniqueName(@NonNull List<String> list, @NonNull String name) {

        return uniqueNameWithIndex(list, name, 0);
    }

    @NonNull
    public static String toHostAddress(@NonNull Address address) throws UnknownHostException {
        // getByAddress accepts only 4-byte or 16-byte addresses and throws UnknownHostException
        // for any other length.
        InetAddress inetAddress = InetAddress.getByAddress(address.getAddressBytes());
        String host = inetAddress.getHostAddress();
        Objects.requireNonNull(host);
        return host;
    }

    @NonNull
    private static PrivateIdentity loadOrCreateKeyPair(@NonNull Context context) {
        // If either stored half is empty, a fresh identity is generated and both halves are
        // overwritten. apply writes to memory at once, so an immediate reload sees the new values
        // even before they reach disk.
        if (loadPrivateKey(context).isEmpty() || loadPublicKey(context).isEmpty()) {
            PrivateIdentity identity = Reservation.generateIdentity();
            Base64.Encoder encoder = Base64.getEncoder();
            savePrivateKey(context, encoder.encodeToString(identity.getPrivateKeyBytes()));
            savePublicKey(context, encoder.encodeToString(identity.getPublicKey().getBytes()));
            return identity;
        } else {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] pubKey = decoder.decode(loadPublicKey(context));
            byte[] privateKey = decoder.decode(loadPrivateKey(context));
            // Stored strings are standard Base64, so a corrupted value makes the decoder throw
            // IllegalArgumentException.
            return new PrivateIdentity(new PeerId(pubKey), privateKey);
        }
    }

    @NonNull
    public static String getMimeType(@NonNull Context context, @NonNull Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        String type = contentResolver.getType(uri);
        if (type == null) {
            type = Defaults.UNKNOWN.mimeType();
        }
        return type;
    }

    @NonNull
    private static String getBaseName(@NonNull String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        int lastDotIndex = fileName.lastIndexOf('.');

        if (lastDotIndex != -1) {
            return fileName.substring(0, lastDotIndex);
        } else {
            return fileName;
        }
    }


    public static void savePrivateKey(@NonNull Context context, @NonNull String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("IPFS_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PRIVATE_KEY", key);
        editor.apply();
    }

    public static void savePublicKey(@NonNull Context context, @NonNull String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("IPFS_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PUBLIC_KEY", key);
        editor.apply();
    }

    public static void saveTitle(@NonNull Context context, @NonNull String title) {
        SharedPreferences sharedPref = context.getSharedPreferences("LITE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("TITLE_KEY", title);
        editor.apply();
    }

    @NonNull
    public Uri getPeerUri() {
        return Uri.parse(Scheme.pns.name() + "://" + peerId);
    }

    /**
     * The peer id of the stored identity (created and stored when there is none), without
     * starting the node.
     */
    @NonNull
    public static String getPeerId(@NonNull Context context) {
        return loadOrCreateKeyPair(context).getPublicKey().toPeerId();
    }


    /**
     * Builds one link named after the saved title, with an entry of cid, size and name for each
     * stored file, then makes it the repo head. With no files it still publishes an empty listing.
     * A file without a cid throws, and the error is logged; the head and latestResult then keep
     * their previous values.
     */
    public void publishFiles(@NonNull Context context) {
        this.lock.lock();
        try {
            String title = getTitle(context);
            List<FileRecord> files = filesFactory.list();
            List<SecureLink> secureLinks = new ArrayList<>();
            if (!files.isEmpty()) {
                for (FileRecord file : files) {
                    Cid cid = file.getCid();
                    Objects.requireNonNull(cid);
                    SecureLink secureLink = new SecureLink(cid, file.size(), file.getName());
                    secureLinks.add(secureLink);
                }
            }
            PlainLink result = this.repo.createLink(title, secureLinks);
            Objects.requireNonNull(result);
            latestResult.set(result);
            this.repo.setHead(result.getCid());

        } catch (Throwable e) {
            Logger.error(TAG, e);
        } finally {
            this.lock.unlock();
        }
    }

    @NonNull
    public Reservation getNode() {
        return this.node;
    }
}
