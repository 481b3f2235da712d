package tls;

/**
 * A received handshake message failed; a TLS alert cause carries the alert description.
 */
public class ProcessingException extends Exception {
    public ProcessingException(Throwable cause) {
        super(cause);
    }
}
