/*
 * Disk-backed BlockStore that writes each block to its own file in one directory, named by the hex
 * encoding of its hash. The head Cid lives only in memory, in an AtomicReference. load turns both
 * absent and unreadable blocks into null, while save surfaces write failures as
 * UncheckedIOException. close deletes the stored files and then the directory.
 */
package p2p.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import utils.HexEncoder;
import util.Logger;

public final class FileStore implements BlockStore, AutoCloseable {

    private final AtomicReference<Cid> head = new AtomicReference<>(null);
    private final File directory;

    /**
     * The directory must already exist; this constructor does not create it.
     */
    public FileStore(File directory) {
        this.directory = directory;
        Logger.require(directory.exists(), "FileStore directory does not exists.");
    }

    /**
     * Uses a fresh temporary directory with an empty name prefix, which close later removes.
     */
    public FileStore() throws IOException {
        this.directory = Files.createTempDirectory("").toFile();
    }

    /**
     * Walks depth first and deletes plain files; subdirectories are emptied by recursion but not
     * removed themselves. A plain-file argument gives null from listFiles and is left alone.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Same hash, same file name, so saving one hash twice targets one file.
     */
    private File fileFor(Hashed hash) {
        return new File(directory, HexEncoder.encode(hash.getHash()));
    }

    private void writeBlock(Hashed hash, byte[] block) throws IOException {
        File outFile = fileFor(hash);
        if (!outFile.exists()) {
            outFile.createNewFile();
        }
        // Files.write with default options creates or truncates the file, so a repeated save
        // replaces the earlier content.
        Files.write(outFile.toPath(), block);
    }

    @Override
    public Cid getHead() {
        return head.get();
    }

    @Override
    public void close() {
        deleteRecursively(directory);
        directory.delete();
    }

    @Override
    public void setHead(Cid id) {
        head.set(id);
    }

    @Override
    public byte[] load(Hashed hash) {
        // Any failure, including a missing directory, is logged and ends in the same null return
        // as a block never saved.
        try {
            File blockFile = fileFor(hash);
            if (blockFile.exists()) {
                return Files.readAllBytes(blockFile.toPath());
            }
        } catch (Throwable throwable) {
            Logger.logError(throwable);
        }
        return null;
    }

    @Override
    public void save(Hashed key, byte[] value) {
        // A write failure is thrown, so no caller takes the block as stored.
        try {
            writeBlock(key, value);
        } catch (IOException ioException) {
            throw new UncheckedIOException(ioException);
        }
    }
}
