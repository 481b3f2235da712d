/*
 * Checked exception that wraps the underlying cause, available through getCause.
 */
package tls;

/**
 * The handshake could not be started.
 */
public class ConnectionError extends Exception {
    public ConnectionError(Throwable cause) {
        super(cause);
    }
}
