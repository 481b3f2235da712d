/*
 * Holds fallback content values; UNKNOWN supplies the MIME type returned when no better type is
 * known, as Names.mimeTypeFor does.
 */
package core;

public enum Defaults {
    /**
     * Content of unknown type.
     */
    UNKNOWN("application/octet-stream");

    private final String mimeType;

    Defaults(String mimeType) {
        this.mimeType = mimeType;
    }

    public String mimeType() {
        return mimeType;
    }
}
