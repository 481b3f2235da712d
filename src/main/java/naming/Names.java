/*
 * Guesses a MIME type from the file name alone, never from the content, using URLConnection's
 * name-based lookup with UNKNOWN as the fallback.
 */
package naming;

import java.net.URLConnection;

import core.Defaults;

public interface Names {

    /**
     * The MIME type guessed from the file name's extension, or the unknown type.
     */
    static String mimeTypeFor(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        return mimeType != null ? mimeType : Defaults.UNKNOWN.mimeType();
    }
}
