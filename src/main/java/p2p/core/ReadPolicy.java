/*
 * Callback contract through which a stream reader reports its read progress.
 */
package p2p.core;

/**
 * Told the percentage of a stream read so far.
 */
public interface ReadPolicy {
    void onProgress(int percent);
}
