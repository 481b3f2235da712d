/*
 * Enumerates media types by their text; ALL carries the wildcard type.
 */
package p2p.core;

public enum MimeType {
    ALL("*/*");

    private final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
