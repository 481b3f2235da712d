/*
 * Checked exception that carries only a message, with no cause attached.
 */
package tls;

/**
 * A packet that cannot be decoded or authenticated.
 */
public class CodecException extends Exception {
    public CodecException(String message) {
        super(message);
    }
}
