package tls;

import tech.kwik.agent15.alert.MissingExtensionAlert;

/**
 * A required extension is absent; sent as a missing_extension alert.
 */
public class MissingExtensionException extends MissingExtensionAlert {
    public MissingExtensionException(String message) {
        super(message);
    }
}
