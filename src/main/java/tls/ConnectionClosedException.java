package tls;

/**
 * Declared by the crypto stream's receive; this layer throws only ProcessingException.
 */
public class ConnectionClosedException extends Exception {
}
