package storage.tree;

import java.io.IOException;
import java.io.InputStream;

import p2p.core.ReadPolicy;

public final class ProgressTrackingReader  {

    private final InputStream input;
    private final ReadPolicy listener;
    private final long totalSize;
    private int lastPercent = 0;
    private long bytesRead =0;
    private boolean eof;

    public ProgressTrackingReader(InputStream input, ReadPolicy listener, long totalSize) {
        this.input = input;
        this.listener = listener;
        this.totalSize = totalSize;
    }

    public boolean isEof() {
        return eof;
    }

    public int read(byte[] block) throws IOException {
        // Fills the block unless the input ends first (a single read may return less before the
        // end), so a block filled only in part, or not at all, marks end of input. Callers stop after it.
        int r = input.readNBytes(block, 0, block.length);
        if (r < block.length) {
            eof = true;
        }
        if (r > 0) {
            bytesRead += r;
            if (listener != null && totalSize > 0) {
                // For example, 50 of 200 bytes gives 25. totalSize > 0 avoids dividing by zero.
                // Each percent value is reported at most once, and only when it increases.
                int percent = (int) ((bytesRead * 100.0f) / totalSize);
                if (lastPercent < percent) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
        }
        return r;
    }
}
